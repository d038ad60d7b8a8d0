package com.fentatro.app.domain.health

/**
 * Снимок данных здоровья.
 */
data class HealthSnapshot(
    val steps: Long = 0,
    val sleepMinutes: Int = 0,
    val activeCalories: Double = 0.0,
    val distanceMeters: Double = 0.0,
    val exerciseMinutes: Int = 0,
    val heartRate: Int? = null,
)
