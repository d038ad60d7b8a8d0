package com.fentatro.app.ui.chat

/**
 * Outgoing message text in the form sent to the API and the form shown in the
 * chat, noting whether document text was included.
 */
data class ResolvedOutgoingMessageText(
    val apiText: String,
    val displayText: String,
    val containsDocumentContext: Boolean = false
)
