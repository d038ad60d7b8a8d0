package com.fentatro.app.domain.health

import java.time.Instant

/** Typed sleep data for a single night; bed and wake times may be missing. */
data class SleepSummary(
    val bedTime: Instant?,
    val wakeTime: Instant?,
    val totalMinutes: Int,
    val remMinutes: Int,
    val coreMinutes: Int,
    val deepMinutes: Int,
    val awakeMinutes: Int,
    val efficiency: Double,
)
