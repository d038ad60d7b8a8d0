/*
 * Describes the parent session and source message a chat branch came from; parentAvailable
 * defaults to true.
 */
package com.fentatro.app.ui.chat

data class ChatBranchOrigin(
    val parentSessionId: String,
    val parentTitle: String,
    val sourceMessageId: String,
    val sourcePreview: String,
    val parentAvailable: Boolean = true
)
