/*
 * The nine visual states of the voice island, from Preparing through Speaking and Error.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceIslandVisualMode {
    Preparing,
    Listening,
    Recovering,
    Recognizing,
    Reviewing,
    Waiting,
    OutputStarting,
    Speaking,
    Error,
}
