/*
 * Answers the `health_*` tool calls by turning their string arguments into reads on
 * HealthConnectService and returning the results as plain string-keyed maps. `handle` is the only
 * entry point: it checks availability, then permissions, then resolves a period and sends the call
 * to a summary, sleep or workout read. Each typed result goes through an encode helper, which
 * writes instants and ids as strings and leaves out a key when its value is null. Every result
 * comes back as a map, and only coroutine cancellation is thrown.
 */
package com.fentatro.app.domain.health

import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Executes the `health_*` tools through [HealthConnectService].
 * Availability and permissions are checked before any read; a failure during a read
 * is returned as an error map instead of being thrown.
 */
@Singleton
class HealthToolHandler @Inject constructor(
    private val healthConnectService: HealthConnectService,
) {
    /**
     * The checks run before the tool name is looked at, so an unknown name on a device without
     * access reports "not_available" or "no_permission" rather than "unknown_tool".
     */
    suspend fun handle(name: String, args: Map<String, String>): Map<String, Any?> {
        if (!healthConnectService.isAvailable()) {
            return denied("not_available")
        }
        if (!healthConnectService.hasAllPermissions()) {
            return denied("no_permission")
        }
        // An explicit "period" argument wins over the default; for example, "health_workouts" with
        // no period resolves from HealthPeriod.WEEK.raw.
        val period = HealthPeriod.from(args["period"] ?: defaultPeriod(name))
        return try {
            when (name) {
                "health_summary" -> handleSummary(period)
                "health_sleep" -> {
                    // For YESTERDAY the anchor is midnight at the start of the previous local day
                    // in the system zone; every other period anchors on the current instant.
                    val anchor = when (period) {
                        HealthPeriod.YESTERDAY ->
                            java.time.LocalDate.now(java.time.ZoneId.systemDefault())
                                .minusDays(1L)
                                .atStartOfDay(java.time.ZoneId.systemDefault())
                                .toInstant()
                        else -> Instant.now()
                    }
                    val summary = healthConnectService.getNightSleep(anchor)
                    encodeSleepSummary(summary)
                }
                "health_workouts" -> {
                    val workouts = healthConnectService.getRecentWorkouts(period)
                    mapOf(
                        "workouts" to workouts.map { encodeWorkout(it) },
                        "count" to workouts.size,
                    )
                }
                else -> denied("unknown_tool")
            }
        } catch (e: CancellationException) {
            // CancellationException is a Throwable, so it must be caught and rethrown first, or
            // the catch below would turn cancellation into an ordinary error map.
            throw e
        } catch (e: Throwable) {
            // The map uses the key "error", which keeps read failures apart from the "denied"
            // maps. A failure with no message gets a fixed fallback text.
            mapOf("error" to true, "message" to (e.message ?: "health tool failed"))
        }
    }

    /**
     * MONTH is served by the same week summary as WEEK, so both periods give identical output.
     */
    private suspend fun handleSummary(period: HealthPeriod): Map<String, Any?> =
        when (period) {
            HealthPeriod.TODAY -> {
                val summary = healthConnectService.getTodaySummary()
                encodeHealthSummary(summary)
            }
            HealthPeriod.YESTERDAY -> {
                val summary = healthConnectService.getYesterdaySummary()
                encodeHealthSummary(summary)
            }
            HealthPeriod.WEEK, HealthPeriod.MONTH -> {
                val trends = healthConnectService.getWeekSummary()
                encodeWeekTrends(trends)
            }
        }

    private fun encodeHealthSummary(summary: HealthDaySummary): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "date" to summary.date.toString(),
            "steps" to summary.steps,
            "active_energy_kcal" to summary.activeEnergyKcal,
            "basal_energy_kcal" to summary.basalEnergyKcal,
            "distance_meters" to summary.distanceMeters,
            "stand_minutes" to summary.standMinutes,
            "workouts" to summary.workouts.map { encodeWorkout(it) },
        )
        // The resting heart rate key is left out when there is no value, rather than stored as
        // null. The encoders below treat their optional fields the same way.
        if (summary.restingHeartRate != null) {
            map["resting_heart_rate"] = summary.restingHeartRate
        }
        return map
    }

    private fun encodeSleepSummary(summary: SleepSummary): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "total_minutes" to summary.totalMinutes,
            "rem_minutes" to summary.remMinutes,
            "core_minutes" to summary.coreMinutes,
            "deep_minutes" to summary.deepMinutes,
            "awake_minutes" to summary.awakeMinutes,
            "efficiency" to summary.efficiency,
        )
        // Bed and wake times may be missing for a night, and each one becomes an ISO string only
        // when present.
        if (summary.bedTime != null) {
            map["bed_time"] = summary.bedTime.toString()
        }
        if (summary.wakeTime != null) {
            map["wake_time"] = summary.wakeTime.toString()
        }
        return map
    }

    private fun encodeWeekTrends(trends: WeekTrends): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "avg_sleep_minutes" to trends.avgSleepMinutes,
            "avg_steps" to trends.avgSteps,
            "avg_active_energy_kcal" to trends.avgActiveEnergyKcal,
            "workout_count" to trends.workoutCount,
        )
        if (trends.avgRestingHR != null) {
            map["avg_resting_hr"] = trends.avgRestingHR
        }
        if (trends.prevWeekDelta != null) {
            // The comparison with the previous week is nested under one key and appears only when
            // the whole delta is available.
            map["prev_week_delta"] = mapOf(
                "sleep_pct" to trends.prevWeekDelta.sleepPct,
                "steps_pct" to trends.prevWeekDelta.stepsPct,
                "active_energy_pct" to trends.prevWeekDelta.activeEnergyPct,
                "resting_hr_pct" to trends.prevWeekDelta.restingHRPct,
            )
        }
        return map
    }

    /**
     * Used both for the standalone workout list and inside day summaries, so both outputs share
     * the same workout shape.
     */
    private fun encodeWorkout(workout: WorkoutSummary): Map<String, Any?> {
        val map = mutableMapOf<String, Any?>(
            "id" to workout.id.toString(),
            "activity" to workout.activity,
            "start" to workout.start.toString(),
            "duration_seconds" to workout.durationSeconds,
            "energy_kcal" to workout.energyKcal,
        )
        if (workout.distanceMeters != null) {
            map["distance_meters"] = workout.distanceMeters
        }
        if (workout.avgHeartRate != null) {
            map["avg_heart_rate"] = workout.avgHeartRate
        }
        return map
    }

    /**
     * Checks and an unrecognised tool name report through this map, with "denied" set to true and
     * a short reason code.
     */
    private fun denied(reason: String): Map<String, Any?> =
        mapOf("denied" to true, "reason" to reason)

    /**
     * Any name other than sleep or workouts, including "health_summary" and unknown names,
     * defaults to YESTERDAY.
     */
    private fun defaultPeriod(name: String): String = when (name) {
        "health_sleep" -> HealthPeriod.YESTERDAY.raw
        "health_workouts" -> HealthPeriod.WEEK.raw
        else -> HealthPeriod.YESTERDAY.raw
    }
}
