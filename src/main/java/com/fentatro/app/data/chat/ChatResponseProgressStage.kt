/*
 * Lists the stages a chat response's progress can report.
 */
package com.fentatro.app.data.chat

enum class ChatResponseProgressStage {
    Thinking,
    DetailedThinking,
    Searching,
    Typing,
    Uploading,
    CreatingImage,
    CreatingVideo,
    Working,
    Recovering,
}
