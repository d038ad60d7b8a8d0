/*
 * The two actions a voice input tap can map to: request a start, or stop.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceInputTapAction {
    RequestStart,
    Stop,
}
