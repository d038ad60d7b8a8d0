/*
 * Lists the two markdown modes for chat text: Standard and AssistantLongForm.
 */
package com.fentatro.app.ui.chat

enum class ChatMarkdownPresentation {
    Standard,
    AssistantLongForm,
}
