/*
 * Lists five states in declared order: idle, starting, ready, listening, processing.
 */
package com.fentatro.app.ui.chat

enum class VoiceRecognitionStatus {
    Idle,
    Starting,
    Ready,
    Listening,
    Processing,
}
