package com.fentatro.app.ui.chat

/** Loading/result state for the cover image in a web-search panel. */
internal enum class WebImageLoadState {
    Loading,
    Success,
    Error,
}
