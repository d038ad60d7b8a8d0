/*
 * Holds the resolved pinned id, its position and the total pin count.
 */
package com.fentatro.app.ui.chat

data class PinnedMessageShelfSelection(
    val messageId: String,
    val index: Int,
    val count: Int,
)
