/*
 * Enumerates seven gallery display states, including loading, error and four empty cases.
 */
package com.fentatro.app.ui.media

enum class MediaGalleryContentState {
    Loading,
    Error,
    GeneratedEmpty,
    UploadedEmpty,
    TrashEmpty,
    NoResults,
    Content,
}
