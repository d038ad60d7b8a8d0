package com.fentatro.app.ui.chat

/** Content type buckets for the chat list items. */
internal enum class ChatListContentType {
    NewChatWelcome,
    PrivateChatWelcome,
    IncognitoBanner,
    BranchOrigin,
    UserMessage,
    AssistantMessage,
    SystemMessage,
    Retry,
    ResponseReserve,
}
