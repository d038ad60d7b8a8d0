/*
 * Decides from audio levels, one frame per observe call, when speech first starts and when
 * recording should stop. Each level is compared with a threshold that is the larger of a
 * configured value and a margin over an adaptive noise floor. A run of loud frames confirms
 * speech, and quiet frames move the noise floor toward the level. Stopping comes after the maximum
 * duration or after a quiet stretch whose limit depends on whether speech has been seen. All of
 * this state carries across calls on one instance.
 */
package com.fentatro.app.ui.chat

import kotlin.math.max
import kotlin.math.min

internal class VoiceTranscriptionSilenceGate(
    startedAtMillis: Long,
    private val initialSilenceMillis: Long = VOICE_TRANSCRIPTION_DICTATION_NO_SPEECH_MILLIS,
    private val postSpeechSilenceMillis: Long = VOICE_TRANSCRIPTION_DICTATION_SILENCE_MILLIS,
    private val maxDurationMillis: Long = VOICE_TRANSCRIPTION_MAX_DURATION_MILLIS,
    private val startThreshold: Float = VOICE_TRANSCRIPTION_START_RMS_THRESHOLD,
    private val continuationThreshold: Float = VOICE_TRANSCRIPTION_CONTINUE_RMS_THRESHOLD,
    private val requiredStartFrames: Int = VOICE_TRANSCRIPTION_REQUIRED_START_FRAMES,
    private val requiredContinuationFrames: Int = VOICE_TRANSCRIPTION_REQUIRED_CONTINUATION_FRAMES,
    initialNoiseFloor: Float = VOICE_TRANSCRIPTION_INITIAL_NOISE_FLOOR,
    speechAlreadySeen: Boolean = false
) {
    private val startedAt = startedAtMillis
    private var noiseFloor = initialNoiseFloor.coerceAtLeast(0f)
    private var candidateFrames = 0
    private var speechSeen = speechAlreadySeen
    /**
     * The quiet timer starts at construction, so the initial silence limit counts from the start
     * of the session.
     */
    private var quietSince = startedAt

    fun observe(nowMillis: Long, level: Float): VoiceTranscriptionSilenceUpdate {
        // Times before the start are clamped, so elapsed time is never negative.
        val now = nowMillis.coerceAtLeast(startedAt)
        val normalizedLevel = level.coerceIn(0f, 1f)
        val configuredThreshold = if (speechSeen) continuationThreshold else startThreshold
        val baseline = when {
            speechSeen -> VOICE_TRANSCRIPTION_CONTINUE_NOISE_MARGIN + noiseFloor * VOICE_TRANSCRIPTION_CONTINUE_NOISE_MULTIPLIER
            else -> VOICE_TRANSCRIPTION_START_NOISE_MARGIN + noiseFloor * VOICE_TRANSCRIPTION_START_NOISE_MULTIPLIER
        }
        // A rising noise floor lifts the threshold, so louder input is needed in a noisy room.
        val threshold = max(configuredThreshold, baseline)
        val loud = normalizedLevel >= threshold
        var speechStarted = false
        if (loud) {
            candidateFrames += 1
            val required = if (speechSeen) requiredContinuationFrames else requiredStartFrames
            // Zero or negative frame counts still require one loud frame. speechStarted is true
            // only on the first confirmation.
            if (candidateFrames >= required.coerceAtLeast(1)) {
                speechStarted = !speechSeen
                speechSeen = true
                // Only confirmed speech resets the quiet timer; loud frames that have not yet
                // reached the required count leave it unchanged.
                quietSince = now
            }
        } else {
            // Any quiet frame breaks the run of loud frames.
            candidateFrames = 0
            // The level is capped at one learning step above the floor, so a loud sound below the
            // threshold only nudges it.
            val clampedSignal = min(normalizedLevel, noiseFloor + VOICE_TRANSCRIPTION_NOISE_LEARNING_STEP)
            val adaptationRate = if (clampedSignal <= noiseFloor) VOICE_TRANSCRIPTION_NOISE_FALL_SMOOTHING else VOICE_TRANSCRIPTION_NOISE_RISE_SMOOTHING
            // Blends the old floor with the capped level. For example, a floor of 0.10, a rate of
            // 0.2 and a capped level of 0.20 give 0.12.
            noiseFloor = (
                noiseFloor * (1f - adaptationRate) +
                    clampedSignal * adaptationRate
                ).coerceIn(0f, VOICE_TRANSCRIPTION_MAX_NOISE_FLOOR)
        }
        val silenceLimit = if (speechSeen) postSpeechSilenceMillis else initialSilenceMillis
        val finishedByDuration = now - startedAt >= maxDurationMillis
        // A loud frame never ends the session by silence, even before speech is confirmed.
        val finishedBySilence = !loud && now - quietSince >= silenceLimit
        return VoiceTranscriptionSilenceUpdate(
            speechStarted = speechStarted,
            shouldStop = finishedByDuration || finishedBySilence
        )
    }
}
