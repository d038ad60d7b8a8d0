/*
 * Two capture modes: conversation or ordinary dictation.
 */
package com.fentatro.app.ui.chat

enum class VoiceRecognitionCaptureMode {
    Conversation,
    OrdinaryDictation,
}
