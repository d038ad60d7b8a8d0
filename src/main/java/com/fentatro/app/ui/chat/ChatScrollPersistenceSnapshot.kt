/*
 * Pairs an optional scroll anchor with whether scrolling is currently in progress.
 */
package com.fentatro.app.ui.chat

data class ChatScrollPersistenceSnapshot(
    val anchor: ChatScrollAnchor?,
    val scrollInProgress: Boolean
)
