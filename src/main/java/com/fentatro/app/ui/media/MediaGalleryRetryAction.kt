/*
 * Callable wrapper that forwards each invocation to the view model's retry.
 */
package com.fentatro.app.ui.media

internal class MediaGalleryRetryAction(
    private val receiver: MediaGalleryViewModel,
) : () -> Unit {
    override fun invoke() = receiver.retry()
}
