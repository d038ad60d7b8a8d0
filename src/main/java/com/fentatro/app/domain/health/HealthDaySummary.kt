package com.fentatro.app.domain.health

import java.time.Instant

/**
 * One calendar day of aggregated health data.
 */
data class HealthDaySummary(
    val date: Instant,
    val steps: Int,
    val activeEnergyKcal: Double,
    val basalEnergyKcal: Double,
    val distanceMeters: Double,
    val standMinutes: Int,
    val restingHeartRate: Double?,
    val workouts: List<WorkoutSummary>,
)
