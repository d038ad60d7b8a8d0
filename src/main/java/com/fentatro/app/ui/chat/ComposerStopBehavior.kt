package com.fentatro.app.ui.chat

/** Defines what the explicit Stop action means: stop generation or interrupt the voice conversation. */
enum class ComposerStopBehavior {
    /**
     * Exhaustive when expressions over this type must handle both values, so adding one breaks
     * them at compile time.
     */
    StopGeneration,
    InterruptVoiceConversation
}
