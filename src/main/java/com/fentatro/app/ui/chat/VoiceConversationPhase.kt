/*
 * Enumerates the voice conversation phases; each one maps to an island visual mode.
 */
package com.fentatro.app.ui.chat

enum class VoiceConversationPhase {
    Off,
    Preparing,
    Listening,
    Recognizing,
    Reviewing,
    Waiting,
    Speaking,
    Error,
}
