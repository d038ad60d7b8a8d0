/*
 * Device health figures sent inside a snapshot request, with Gson mapping each property to its
 * snake_case JSON key.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * All ten fields are non-null with no defaults, so each figure must be given; sleep is in minutes,
 * energy in kilocalories, and steps are Long counts but an Int weekly average.
 */
data class BriefSnapshotHealth(
    @SerializedName("last_night_sleep_minutes") val lastNightSleepMinutes: Int,
    @SerializedName("week_avg_sleep_minutes") val weekAvgSleepMinutes: Int,
    @SerializedName("today_steps") val todaySteps: Long,
    @SerializedName("today_active_energy_kcal") val todayActiveEnergyKcal: Double,
    @SerializedName("yesterday_steps") val yesterdaySteps: Long,
    @SerializedName("yesterday_active_energy_kcal") val yesterdayActiveEnergyKcal: Double,
    @SerializedName("week_avg_steps") val weekAvgSteps: Int,
    @SerializedName("week_avg_active_energy_kcal") val weekAvgActiveEnergyKcal: Double,
    @SerializedName("last_7d_steps_total") val last7dStepsTotal: Long,
    @SerializedName("last_7d_active_energy_kcal_total") val last7dActiveEnergyKcalTotal: Double,
)
