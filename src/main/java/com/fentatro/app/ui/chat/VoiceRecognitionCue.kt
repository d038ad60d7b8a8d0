/*
 * Five cue events, from Start and Ready through Success, Stop and Error.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceRecognitionCue {
    Start,
    Ready,
    Success,
    Stop,
    Error,
}
