/*
 * Enumerates nine waveform kinds, from Breath through Fault, with no data or behaviour.
 */
package com.fentatro.app.ui.chat

internal enum class VoiceOrbWaveform {
    Breath,
    VoiceInput,
    Retry,
    Scan,
    Steady,
    Orbit,
    OutputStarting,
    VoiceOutput,
    Fault,
}
