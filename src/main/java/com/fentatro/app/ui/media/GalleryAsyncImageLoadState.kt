/*
 * Three states, Loading, Success and Error, for an asynchronous gallery image load.
 */
package com.fentatro.app.ui.media

internal enum class GalleryAsyncImageLoadState {
    Loading,
    Success,
    Error
}
