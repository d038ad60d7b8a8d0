/*
 * Activity states for the chat header. isAnimated is false only for Ready, GenerationComplete,
 * Offline and Error.
 */
package com.fentatro.app.ui.chat

enum class ChatHeaderActivity {
    Ready,
    Thinking,
    DetailedThinking,
    Typing,
    Searching,
    Reading,
    Calculating,
    Organizing,
    Communicating,
    CreatingImage,
    CreatingVideo,
    GenerationComplete,
    Working,
    Uploading,
    Listening,
    Offline,
    Error;

    val isAnimated: Boolean
        get() = when (this) {
        Ready,
        GenerationComplete,
        Offline,
        Error,
            -> false
        else -> true
    }
}
