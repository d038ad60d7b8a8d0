/*
 * Lists four speech states: Idle, Initializing, Synthesizing and Speaking.
 */
package com.fentatro.app.ui.chat

enum class VoiceSpeechStatus {
    Idle,
    Initializing,
    Synthesizing,
    Speaking
}
