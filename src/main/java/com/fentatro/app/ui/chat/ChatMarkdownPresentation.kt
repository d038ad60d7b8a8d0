package com.fentatro.app.ui.chat

internal enum class ChatMarkdownPresentation {
    Standard,
    AssistantLongForm,
}
