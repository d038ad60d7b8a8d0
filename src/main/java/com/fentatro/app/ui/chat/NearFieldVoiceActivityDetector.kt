package com.fentatro.app.ui.chat

internal class NearFieldVoiceActivityDetector(
    private val settlingFrames: Int = 12,
    private val requiredVoiceFrames: Int = 7,
    initialNoiseFloor: Float = 0.008f,
    private val minimumNearFieldLevel: Float = 0.028f,
    private val noiseMultiplier: Float = 1.9f,
    private val noiseMargin: Float = 0.008f,
) {
    private var noiseFloor = initialNoiseFloor.coerceIn(0.001f, 0.2f)
    private var frames = 0
    private var activeFrames = 0

    fun accept(level: Float): Boolean {
        val safeLevel = level.coerceIn(0f, 1f)
        frames += 1
        // During the settling period only the noise floor is learned; no voice is reported.
        if (frames <= settlingFrames) {
            // Settling can raise the floor by at most 0.0008 per frame, e.g. 0.008 to 0.0088.
            noiseFloor = noiseFloor * 0.8f + minOf(safeLevel, noiseFloor + 0.004f) * 0.2f
            return false
        }

        // With default values: 0.008 * 1.9 + 0.008 = 0.0232, so the 0.028 minimum applies.
        val threshold = maxOf(
            minimumNearFieldLevel,
            noiseFloor * noiseMultiplier + noiseMargin,
        )
        if (safeLevel >= threshold) {
            activeFrames += 1
        } else {
            // Quiet frames decay the active count faster than loud frames build it and adapt the noise floor.
            activeFrames = (activeFrames - 2).coerceAtLeast(0)
            noiseFloor = noiseFloor * 0.96f + safeLevel * 0.04f
        }
        // By default, voice needs seven net loud frames. frames is never reset here, so settling
        // happens once.
        return activeFrames >= requiredVoiceFrames
    }
}
