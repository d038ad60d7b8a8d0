/*
 * Compose disposal handle that recycles a Ready state's bitmap when the effect leaves. It skips a
 * bitmap that is already recycled, so repeated disposal does nothing.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

internal class ReadyBitmapDisposable(
    private val current: ChatPdfViewerState.Ready,
) : DisposableEffectResult {
    override fun dispose() {
        if (!current.bitmap.isRecycled) {
            current.bitmap.recycle()
        }
    }
}
