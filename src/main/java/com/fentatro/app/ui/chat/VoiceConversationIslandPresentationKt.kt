/*
 * Maps voice conversation state to what the island renders. The phase, together with the retry,
 * error and pending-speech flags, picks a visual mode. The mode picks an orb motion profile and an
 * accessibility phrase, while the phase alone sets visibility, a short status and a base
 * intensity. The presentation plus the panel-expanded flag then picks a surface.
 * voiceIslandReactiveIntensity mixes the base intensity with a live voice level, but only in
 * Listening mode.
 */
package com.fentatro.app.ui.chat

/**
 * Voice levels up to this value count as silence. Levels above it are rescaled so that the gate
 * maps to 0 and 1 stays 1.
 */
private const val VoiceIslandNoiseGate = 0.075f

/**
 * Each mode gets a fixed profile. Error is the only mode with zero cycle duration, speed and spin.
 * Recovering is the only mode with negative spin. Only Listening and Speaking use the full force
 * multiplier of 1.
 */
internal fun voiceOrbMotionProfile(mode: VoiceIslandVisualMode): VoiceOrbMotionProfile = when (mode) {
    VoiceIslandVisualMode.Preparing -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Warm,
        waveform = VoiceOrbWaveform.Breath,
        cycleDurationMillis = 2_400,
        pixelsPerPeakPerCycle = 0.08f,
        spinRevolutions = 0.45f,
        signedForceMultiplier = 0.3f,
        minimumVisibleIntensity = 0.5f,
    )
    VoiceIslandVisualMode.Listening -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Input,
        waveform = VoiceOrbWaveform.VoiceInput,
        cycleDurationMillis = 1_080,
        pixelsPerPeakPerCycle = 0.16f,
        spinRevolutions = 0.82f,
        signedForceMultiplier = 1f,
        minimumVisibleIntensity = 0.75f,
    )
    VoiceIslandVisualMode.Recovering -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Recovery,
        waveform = VoiceOrbWaveform.Retry,
        cycleDurationMillis = 1_900,
        pixelsPerPeakPerCycle = 0.06f,
        spinRevolutions = -0.72f,
        signedForceMultiplier = 0.3f,
        minimumVisibleIntensity = 0.76f,
    )
    VoiceIslandVisualMode.Recognizing -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Processing,
        waveform = VoiceOrbWaveform.Scan,
        cycleDurationMillis = 1_320,
        pixelsPerPeakPerCycle = 0.1f,
        spinRevolutions = 1.35f,
        signedForceMultiplier = 0.58f,
        minimumVisibleIntensity = 0.9f,
    )
    VoiceIslandVisualMode.Reviewing -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Caution,
        waveform = VoiceOrbWaveform.Steady,
        cycleDurationMillis = 2_100,
        pixelsPerPeakPerCycle = 0.05f,
        spinRevolutions = 0.28f,
        signedForceMultiplier = 0.36f,
        minimumVisibleIntensity = 0.32f,
    )
    VoiceIslandVisualMode.Waiting -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Waiting,
        waveform = VoiceOrbWaveform.Orbit,
        cycleDurationMillis = 1_650,
        pixelsPerPeakPerCycle = 0.08f,
        spinRevolutions = 1.05f,
        signedForceMultiplier = 0.44f,
        minimumVisibleIntensity = 1f,
    )
    VoiceIslandVisualMode.OutputStarting -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Ready,
        waveform = VoiceOrbWaveform.OutputStarting,
        cycleDurationMillis = 1_050,
        pixelsPerPeakPerCycle = 0.18f,
        spinRevolutions = 0.55f,
        signedForceMultiplier = 0.7f,
        minimumVisibleIntensity = 0.85f,
    )
    VoiceIslandVisualMode.Speaking -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Output,
        waveform = VoiceOrbWaveform.VoiceOutput,
        cycleDurationMillis = 880,
        pixelsPerPeakPerCycle = 0.15f,
        spinRevolutions = 0.75f,
        signedForceMultiplier = 1f,
        minimumVisibleIntensity = 0.72f,
    )
    VoiceIslandVisualMode.Error -> VoiceOrbMotionProfile(
        paletteTone = VoiceOrbPaletteTone.Error,
        waveform = VoiceOrbWaveform.Fault,
        cycleDurationMillis = 0,
        pixelsPerPeakPerCycle = 0f,
        spinRevolutions = 0f,
        signedForceMultiplier = 0.52f,
        minimumVisibleIntensity = 0.18f,
    )
}

/**
 * Off shares Preparing's mode, so the profile and accessibility text stay defined even though the
 * Off presentation is hidden.
 */
internal fun voiceIslandVisualMode(state: VoiceConversationState): VoiceIslandVisualMode = when (state.phase) {
    VoiceConversationPhase.Off,
    VoiceConversationPhase.Preparing,
    -> VoiceIslandVisualMode.Preparing
    VoiceConversationPhase.Listening -> {
        // Listening shows as Recovering only when a retry has happened and a non-blank error
        // message is still set. For example, retryCount 1 with a null message stays Listening.
        if (state.retryCount > 0 && !state.errorMessage.isNullOrBlank()) {
            VoiceIslandVisualMode.Recovering
        } else {
            VoiceIslandVisualMode.Listening
        }
    }
    VoiceConversationPhase.Recognizing -> VoiceIslandVisualMode.Recognizing
    VoiceConversationPhase.Reviewing -> VoiceIslandVisualMode.Reviewing
    // speechPending turns Waiting into OutputStarting. This changes the orb profile, but the
    // status and accessibility text stay the same as for Waiting.
    VoiceConversationPhase.Waiting -> if (state.speechPending) {
        VoiceIslandVisualMode.OutputStarting
    } else {
        VoiceIslandVisualMode.Waiting
    }
    VoiceConversationPhase.Speaking -> VoiceIslandVisualMode.Speaking
    VoiceConversationPhase.Error -> VoiceIslandVisualMode.Error
}

/**
 * Recognizing, Waiting and OutputStarting share one phrase.
 */
internal fun voiceIslandAccessibilityStatus(mode: VoiceIslandVisualMode): String = when (mode) {
    VoiceIslandVisualMode.Preparing -> "Подключаю голосовой режим"
    VoiceIslandVisualMode.Listening -> "Ермолай слушает"
    VoiceIslandVisualMode.Recovering -> "Восстанавливаю микрофон"
    VoiceIslandVisualMode.Recognizing,
    VoiceIslandVisualMode.Waiting,
    VoiceIslandVisualMode.OutputStarting,
    -> "Ермолай готовит ответ"
    VoiceIslandVisualMode.Reviewing -> "Нужно проверить распознанную фразу в чате"
    VoiceIslandVisualMode.Speaking -> "Ермолай говорит. Чтобы перебить, нажмите кнопку голосового режима"
    VoiceIslandVisualMode.Error -> "Ошибка голосового режима"
}

/**
 * The mode comes from voiceIslandVisualMode, but visibility, status and intensity below are chosen
 * by phase. So Recovering differs from Listening only in status and visualMode, not in intensity.
 */
internal fun voiceConversationIslandPresentation(
    state: VoiceConversationState,
): VoiceConversationIslandPresentation {
    val mode = voiceIslandVisualMode(state)
    val isRecoveringListening = mode == VoiceIslandVisualMode.Recovering
    return when (state.phase) {
        // Off is the only hidden phase and carries an empty status and zero intensity.
        VoiceConversationPhase.Off -> VoiceConversationIslandPresentation(
            visible = false,
            status = "",
            visualMode = mode,
            motionIntensity = 0f,
        )
        VoiceConversationPhase.Preparing -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Подключаюсь",
            visualMode = mode,
            motionIntensity = 0.28f,
        )
        // While recovering, the status reuses Preparing's text, and the intensity stays 0.82
        // either way.
        VoiceConversationPhase.Listening -> VoiceConversationIslandPresentation(
            visible = true,
            status = if (isRecoveringListening) "Подключаюсь" else "Слушаю",
            visualMode = mode,
            motionIntensity = 0.82f,
        )
        VoiceConversationPhase.Recognizing -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Думаю",
            visualMode = mode,
            motionIntensity = 0.46f,
        )
        VoiceConversationPhase.Reviewing -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Проверьте фразу",
            visualMode = mode,
            motionIntensity = 0.22f,
        )
        VoiceConversationPhase.Waiting -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Думаю",
            visualMode = mode,
            motionIntensity = 0.38f,
        )
        VoiceConversationPhase.Speaking -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Говорю",
            visualMode = mode,
            motionIntensity = 1f,
        )
        // Error is visible but has zero base intensity, so voiceIslandReactiveIntensity returns 0
        // for it.
        VoiceConversationPhase.Error -> VoiceConversationIslandPresentation(
            visible = true,
            status = "Ошибка",
            visualMode = mode,
            motionIntensity = 0f,
        )
    }
}

/**
 * Visibility is checked before panelExpanded, so a hidden presentation maps to Hidden even when
 * the panel is flagged as expanded.
 */
internal fun voiceConversationIslandSurface(
    presentation: VoiceConversationIslandPresentation,
    panelExpanded: Boolean,
): VoiceConversationIslandSurface = when {
    !presentation.visible -> VoiceConversationIslandSurface.Hidden
    panelExpanded -> VoiceConversationIslandSurface.Expanded
    else -> VoiceConversationIslandSurface.Compact
}

/**
 * Back collapses only an Expanded island; Compact and Hidden return false.
 */
internal fun shouldCollapseVoiceConversationIslandOnBack(
    surface: VoiceConversationIslandSurface,
): Boolean = surface == VoiceConversationIslandSurface.Expanded

internal fun voiceIslandReactiveIntensity(
    mode: VoiceIslandVisualMode,
    baseIntensity: Float,
    voiceLevel: Float,
): Float {
    // A NaN or infinite base falls back to 0, and any other value is clamped into 0..1.
    val base = if (baseIntensity.isFinite()) baseIntensity.coerceIn(0f, 1f) else 0f
    // Only Listening reacts to the voice level. Recovering and every other mode return the clamped
    // base unchanged.
    if (mode != VoiceIslandVisualMode.Listening) return base
    val sanitizedLevel = if (voiceLevel.isFinite()) voiceLevel.coerceIn(0f, 1f) else 0f
    // For example, a level of 0.5 gives (0.5 − 0.075) / 0.925 ≈ 0.459, and any level at or below
    // 0.075 gives 0.
    val speech = ((sanitizedLevel - VoiceIslandNoiseGate) / (1f - VoiceIslandNoiseGate))
        .coerceIn(0f, 1f)
    // The base acts as a floor at 34% of its value. With Listening's base of 0.82 the floor is
    // about 0.279, so silence still returns 0.279.
    return speech.coerceAtLeast(base * 0.34f)
}
