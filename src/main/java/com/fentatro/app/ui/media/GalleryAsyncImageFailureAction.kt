/*
 * Two outcomes, TryNext or ShowRetry, for responding to a failed gallery image load.
 */
package com.fentatro.app.ui.media

internal enum class GalleryAsyncImageFailureAction {
    TryNext,
    ShowRetry
}
