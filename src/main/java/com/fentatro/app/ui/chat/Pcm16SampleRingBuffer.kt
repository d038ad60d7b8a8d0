/*
 * Keeps the latest 16-bit samples in a fixed circular array and overwrites the oldest once full;
 * append writes at writeIndex, and snapshot copies the retained samples out oldest first.
 */
package com.fentatro.app.ui.chat

internal class Pcm16SampleRingBuffer(
    capacitySamples: Int,
) {
    /**
     * Negative capacity becomes zero, which turns every append into a no-op.
     */
    private val samples = ShortArray(capacitySamples.coerceAtLeast(0))
    private var writeIndex = 0

    var size: Int = 0
        private set

    val capacitySamples: Int
        get() = samples.size

    fun append(
        source: ShortArray,
        count: Int = source.size,
    ) {
        if (samples.isEmpty()) return
        val safeCount = count.coerceIn(0, source.size)
        for (index in 0 until safeCount) {
            samples[writeIndex] = source[index]
            writeIndex = (writeIndex + 1) % samples.size
            // Size stops at capacity; for example, capacity 4 after 6 appends keeps the last 4
            // samples.
            if (size < samples.size) {
                size += 1
            }
        }
    }

    fun snapshot(): ShortArray {
        if (size == 0) return ShortArray(0)
        val out = ShortArray(size)
        // Oldest retained sample sits `size` positions behind the write index.
        val start = (writeIndex - size + samples.size) % samples.size
        for (index in 0 until size) {
            out[index] = samples[(start + index) % samples.size]
        }
        return out
    }
}
