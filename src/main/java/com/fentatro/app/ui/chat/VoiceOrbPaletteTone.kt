/*
 * The nine palette tones an orb can take, used by VoiceOrbMotionProfile.paletteTone.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceOrbPaletteTone {
    Warm,
    Input,
    Recovery,
    Processing,
    Caution,
    Waiting,
    Ready,
    Output,
    Error,
}
