package com.fentatro.app.ui.chat

import kotlin.math.max
import kotlin.math.min

internal class VoiceTranscriptionSilenceGate(
    startedAtMillis: Long,
    private val initialSilenceMillis: Long = 8_000L,
    private val postSpeechSilenceMillis: Long = 1_500L,
    private val maxDurationMillis: Long = 90_000L,
    private val startThreshold: Float = 0.0075f,
    private val continuationThreshold: Float = 0.0045f,
    private val requiredStartFrames: Int = 2,
    private val requiredContinuationFrames: Int = 2,
    initialNoiseFloor: Float = 0.0025f,
    speechAlreadySeen: Boolean = false
) {
    private val startedAt = startedAtMillis
    private var noiseFloor = initialNoiseFloor.coerceAtLeast(0f)
    private var candidateFrames = 0
    private var speechSeen = speechAlreadySeen
    private var quietSince = startedAt

    fun observe(nowMillis: Long, level: Float): VoiceTranscriptionSilenceUpdate {
        // Clamped so that a clock earlier than the start never yields negative elapsed time.
        val now = nowMillis.coerceAtLeast(startedAt)
        val normalizedLevel = level.coerceIn(0f, 1f)
        val configuredThreshold = if (speechSeen) continuationThreshold else startThreshold
        val baseline = when {
            speechSeen -> 0.0015f + noiseFloor * 1.25f
            else -> 0.002f + noiseFloor * 2.0f
        }
        // Noise raises the bar. Before speech, a floor of 0.0025 gives a baseline of 0.007, so
        // 0.0075 applies; a floor of 0.01 gives 0.022.
        val threshold = max(configuredThreshold, baseline)
        val loud = normalizedLevel >= threshold
        var speechStarted = false
        if (loud) {
            candidateFrames += 1
            val required = if (speechSeen) requiredContinuationFrames else requiredStartFrames
            // Loud frames must be consecutive, and a required count below one still needs one
            // frame.
            if (candidateFrames >= required.coerceAtLeast(1)) {
                speechStarted = !speechSeen
                speechSeen = true
                quietSince = now
            }
        } else {
            candidateFrames = 0
            // The floor moves only on quiet frames. It falls at rate 0.16 and rises at 0.08 toward
            // at most 0.003 above itself.
            val clampedSignal = min(normalizedLevel, noiseFloor + 0.003f)
            val adaptationRate = if (clampedSignal <= noiseFloor) 0.16f else 0.08f
            noiseFloor = (
                noiseFloor * (1f - adaptationRate) +
                    clampedSignal * adaptationRate
                ).coerceIn(0f, 0.025f)
        }
        val silenceLimit = if (speechSeen) postSpeechSilenceMillis else initialSilenceMillis
        val finishedByDuration = now - startedAt >= maxDurationMillis
        // Silence is timed from the last confirmed speech or the start; unconfirmed loud frames
        // don't reset it.
        val finishedBySilence = !loud && now - quietSince >= silenceLimit
        return VoiceTranscriptionSilenceUpdate(
            speechStarted = speechStarted,
            shouldStop = finishedByDuration || finishedBySilence
        )
    }
}
