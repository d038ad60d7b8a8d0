/*
 * Mutable accumulator of a pixel count and per-channel sums stored as Long.
 */
package com.fentatro.app.ui.media

internal data class QuantizedColorBucket(
    var count: Int = 0,
    var red: Long = 0L,
    var green: Long = 0L,
    var blue: Long = 0L
)
