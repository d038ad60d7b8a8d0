/*
 * One workout keyed by UUID, starting at an Instant; distance and average heart rate may be null.
 */
package com.fentatro.app.domain.health

import java.time.Instant
import java.util.UUID

data class WorkoutSummary(
    val id: UUID,
    val activity: String,
    val start: Instant,
    val durationSeconds: Int,
    val energyKcal: Double,
    val distanceMeters: Double?,
    val avgHeartRate: Double?
)
