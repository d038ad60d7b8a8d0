/*
 * Bundles the typing indicator's visible text, its accessibility description and its header
 * activity.
 */
package com.fentatro.app.ui.chat

data class ChatTypingIndicatorPresentation(
    val text: String,
    val contentDescription: String,
    val activity: ChatHeaderActivity,
)
