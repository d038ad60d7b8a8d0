package com.fentatro.app.ui.chat

/**
 * Keeps only the most recent samples; a negative capacity becomes zero, and then every append is
 * ignored.
 */
internal class VoiceActivityPcmRingBuffer(capacitySamples: Int) {
    private val buffer = ShortArray(capacitySamples.coerceAtLeast(0))
    private var nextWriteIndex = 0
    private var size = 0

    fun append(samples: ShortArray, count: Int = samples.size) {
        if (buffer.isEmpty()) return
        // Clamping keeps an oversized count from reading past the end of samples.
        val safeCount = count.coerceIn(0, samples.size)
        if (safeCount == 0) return
        // Only the last buffer.size samples can remain, so skip the ones that would be overwritten.
        val start = (safeCount - buffer.size).coerceAtLeast(0)
        for (i in start until safeCount) {
            buffer[nextWriteIndex] = samples[i]
            nextWriteIndex = (nextWriteIndex + 1) % buffer.size
            if (size < buffer.size) size += 1
        }
    }

    /**
     * Returns a new array ordered from oldest to newest.
     */
    fun snapshot(): ShortArray {
        if (size == 0) return ShortArray(0)
        val result = ShortArray(size)
        // Once full, the oldest sample sits at the next write position.
        val start = if (size == buffer.size) nextWriteIndex else 0
        repeat(size) { offset ->
            result[offset] = buffer[(start + offset) % buffer.size]
        }
        return result
    }
}
