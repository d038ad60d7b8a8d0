/*
 * Tracks a digest image load as loading, succeeded or failed.
 */
package com.fentatro.app.ui.chat

internal enum class NewsDigestImageLoadState {
    Loading,
    Success,
    Error,
}
