/*
 * Window focus listener that calls the callback each time focus is gained, ignoring loss.
 */
package com.fentatro.app.ui.media

import android.view.ViewTreeObserver

internal class ViewTreeFocusListener(
    private val onFocused: () -> Unit
) : ViewTreeObserver.OnWindowFocusChangeListener {
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) onFocused()
    }
}
