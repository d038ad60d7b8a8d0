package com.fentatro.app.ui.chat

/**
 * Private to this file; one of three image load outcomes.
 */
private enum class NewsDigestImageLoadState {
    Loading,
    Success,
    Error,
}
