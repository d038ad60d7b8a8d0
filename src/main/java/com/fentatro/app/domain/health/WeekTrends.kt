/*
 * Weekly averages and workout count; resting heart rate and previous-week delta may be null.
 */
package com.fentatro.app.domain.health

data class WeekTrends(
    val avgSleepMinutes: Int,
    val avgSteps: Int,
    val avgActiveEnergyKcal: Double,
    val workoutCount: Int,
    val avgRestingHR: Double?,
    val prevWeekDelta: WeekDelta?
)
