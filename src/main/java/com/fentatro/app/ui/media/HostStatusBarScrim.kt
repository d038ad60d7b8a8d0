/*
 * Sizes a scrim view to the host's status-bar top inset and later detaches it.
 */
package com.fentatro.app.ui.media

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Overlay scrim drawn over the host Activity's status-bar region.
 */
internal class HostStatusBarScrim(
    private val host: ViewGroup,
    private val scrim: View,
) {
    fun refreshHeight() {
        // Insets are read ignoring visibility, so a hidden status bar still reports its height;
        // with no root insets the value falls to 0.
        val top = ViewCompat.getRootWindowInsets(host)
            ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars())
            ?.top
            ?.coerceAtLeast(0)
            ?: 0
        // A zero inset leaves the current height unchanged instead of collapsing the scrim.
        if (top <= 0) return
        // Writing layoutParams triggers a relayout, so it is skipped when the height already
        // matches, e.g. 63 stays 63.
        if (scrim.layoutParams.height != top) {
            scrim.layoutParams = scrim.layoutParams.apply { height = top }
        }
    }

    /**
     * The inset listener is cleared first, and removal does nothing when the parent is not a
     * ViewGroup.
     */
    fun remove() {
        ViewCompat.setOnApplyWindowInsetsListener(scrim, null)
        (scrim.parent as? ViewGroup)?.removeView(scrim)
    }
}
