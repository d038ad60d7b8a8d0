/*
 * Groups four Double values for sleep, steps, active energy and resting heart rate.
 */
package com.fentatro.app.domain.health

data class WeekDelta(
    val sleepPct: Double,
    val stepsPct: Double,
    val activeEnergyPct: Double,
    val restingHRPct: Double
)
