/*
 * Reads step, active-energy, distance, exercise-duration, heart-rate, sleep-session and workout
 * records from Health Connect and reduces them to today, last-night, per-day and week-over-week
 * figures. Every health-data query passes through aggregate or read, which first get a cached
 * client (null unless the SDK status is available) and then re-run hasAllPermissions. That check
 * needs the disclosure and sync flags stored in SharedPreferences plus all six read permissions.
 * acceptDisclosureV1AndEnableSync sets both flags together, and disconnect clears them and revokes
 * the grants. Errors inside a call become zero, empty or null results, while coroutine
 * cancellation is rethrown by log.
 */
package com.fentatro.app.domain.health

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.Duration
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException

const val HEALTH_SYNC_ENABLED_DEFAULT = false

const val HEALTH_DISCLOSURE_V1_ACCEPTED_DEFAULT = false

private const val TAG = "HealthConnectService"

private const val HEALTH_PREFERENCES = "health_connect_preferences"

private const val KEY_SYNC_ENABLED = "sync_enabled"

private const val KEY_DISCLOSURE_V1_ACCEPTED = "health_disclosure_v1_accepted"

/**
 * Access needs all three conditions; any single false denies it. hasAllPermissions checks the two
 * flags itself and passes true for them, so there only the permission result decides.
 */
fun isHealthDataAccessAllowed(
    disclosureAccepted: Boolean,
    syncEnabled: Boolean,
    allPermissionsGranted: Boolean,
): Boolean = disclosureAccepted && syncEnabled && allPermissionsGranted

/**
 * Both ends are local midnights, so the span follows the zone's calendar. On a daylight-saving
 * change day it is 23 or 25 hours rather than a fixed 24.
 */
fun localDayRange(
    day: LocalDate,
    zone: ZoneId,
): Pair<Instant, Instant> {
    val start = day.atStartOfDay(zone).toInstant()
    val end = day.plusDays(1).atStartOfDay(zone).toInstant()
    return start to end
}

@Singleton
class HealthConnectService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Filled by clientOrNull after the first successful getOrCreate and reused afterwards;
     * disconnect does not reset it.
     */
    private var cachedClient: HealthConnectClient? = null

    /**
     * Lazy, so the preferences file is not opened until a flag is first read or written.
     */
    private val preferences by lazy {
        context.getSharedPreferences("health_connect_preferences", Context.MODE_PRIVATE)
    }

    /**
     * hasAllPermissions requires the granted set to contain every entry here, so adding a record
     * type without it being granted turns every query into a zero or empty result.
     */
    val permissions: Set<String> = setOf(
        HealthPermission.getReadPermission(StepsRecord::class),
        HealthPermission.getReadPermission(SleepSessionRecord::class),
        HealthPermission.getReadPermission(HeartRateRecord::class),
        HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class),
        HealthPermission.getReadPermission(DistanceRecord::class),
        HealthPermission.getReadPermission(ExerciseSessionRecord::class)
    )

    /**
     * Both flags go into one editor, so they change together; apply updates memory at once and
     * writes to disk in the background.
     */
    fun acceptDisclosureV1AndEnableSync() {
        preferences.edit()
            .putBoolean(KEY_DISCLOSURE_ACCEPTED, true)
            .putBoolean(KEY_SYNC_ENABLED, true)
            .apply()
    }

    /**
     * A missing key reads as false, so a fresh install starts with sync off and the disclosure
     * unaccepted.
     */
    fun isSyncEnabled(): Boolean = preferences.getBoolean(KEY_SYNC_ENABLED, false)

    fun isDisclosureV1Accepted(): Boolean {
        return preferences.getBoolean(KEY_DISCLOSURE_ACCEPTED, false)
    }

    suspend fun disconnect() {
        // Local flags are cleared first with the synchronous commit, so access is switched off in
        // the app even if revoking the grants below fails.
        val local = preferences.edit()
            .putBoolean(KEY_DISCLOSURE_ACCEPTED, false)
            .putBoolean(KEY_SYNC_ENABLED, false)
            .commit()

        // A revocation error is swallowed so the local result can still be reported; cancellation
        // is rethrown by log.
        runCatching {
            clientOrNull()?.permissionController?.revokeAllPermissions()
        }.onFailure { log("disconnect", it) }

        // Only a failed local write makes disconnect throw, and that happens after revocation has
        // already been attempted.
        if (!local) error("Unable to disable Health Connect synchronization")
    }

    /**
     * An exception from the status query is reported as SDK_UNAVAILABLE instead of propagating.
     */
    suspend fun sdkStatus(): Int = runCatching {
        HealthConnectClient.getSdkStatus(context)
    }.onFailure { log("sdkStatus", it) }.getOrDefault(HealthConnectClient.SDK_UNAVAILABLE)

    /**
     * Any status other than SDK_AVAILABLE, including one that needs a provider update, counts as
     * unavailable here.
     */
    fun isAvailable(): Boolean {
        return runCatching {
            HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
        }.getOrDefault(false)
    }

    suspend fun hasAllPermissions(): Boolean {
        return runCatching {
            // The return false is a non-local return from hasAllPermissions, allowed because
            // runCatching is inline. The flags are checked before the permission controller is
            // queried, so no query is made for a user who has not opted in.
            if (!isDisclosureV1Accepted() || !isSyncEnabled()) return false
            val client = clientOrNull() ?: return false
            val granted = client.permissionController.getGrantedPermissions()
            // Runs again on every aggregate and read call, so each metric costs one permission
            // query.
            isHealthDataAccessAllowed(true, true, granted.containsAll(permissions))
        }.onFailure { log("hasAllPermissions", it) }.getOrDefault(false)
    }

    suspend fun todaySteps(): Long {
        val (start, end) = todayRange()
        return aggregateLong(StepsRecord.COUNT_TOTAL, start, end)
    }

    /**
     * Uses the current instant, so the sleep window is built around today's midnight, which means
     * the night that ended this morning.
     */
    suspend fun lastNightSleepMinutes(): Int {
        val sleep = getNightSleep()
        return sleep.totalMinutes
    }

    suspend fun todayActiveCalories(): Double {
        val (start, end) = todayRange()
        return aggregateEnergy(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, start, end)
    }

    /**
     * Starts at local midnight days ago and ends now: days = 0 gives today so far, and days = 1
     * gives all of yesterday plus today so far. Negative values act as 0.
     */
    suspend fun getStepsForRange(days: Long): Long {
        val (start, end) = rollingDayRange(days)
        return steps(start, end)
    }

    suspend fun getStepsForRange(start: Instant, end: Instant): Long = steps(start, end)

    suspend fun getActiveEnergyForRange(days: Long): Double {
        val (start, end) = rollingDayRange(days)
        return activeCalories(start, end)
    }

    suspend fun getActiveEnergyForRange(start: Instant, end: Instant): Double =
        activeCalories(start, end)

    suspend fun getSleepForRange(days: Long): Int {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        // Offset 0 is the night ending today. With days = 3 it sums the nights ending today,
        // yesterday and the day before, each found by its own getNightSleep query.
        return (0 until days.coerceAtLeast(0)).sumOf { dayOffset ->
            val date = today.minusDays(dayOffset)
            getNightSleep(date.atStartOfDay(zone).toInstant()).totalMinutes
        }
    }

    suspend fun getSleepForRange(start: Instant, end: Instant): Int {
        val zone = ZoneId.systemDefault()
        val startDate = start.atZone(zone).toLocalDate()
        // Counts calendar-date differences rather than elapsed hours. A start on the 1st and an
        // end on the 4th give 3.
        val daysCount = (
            end.atZone(zone).toLocalDate().toEpochDay() -
                startDate.toEpochDay()
        ).coerceAtLeast(0)
        // Each offset is attributed to the night ending the following morning, so the example
        // above sums the nights ending on the 2nd, 3rd and 4th. Equal dates sum nothing and give
        // 0.
        return (0 until daysCount).sumOf { dayOffset ->
            getNightSleep(startDate.plusDays(dayOffset + 1).atStartOfDay(zone).toInstant()).totalMinutes
        }
    }

    suspend fun todayDistanceMeters(): Double {
        val (start, end) = todayRange()
        return aggregateLength(DistanceRecord.DISTANCE_TOTAL, start, end)
    }

    suspend fun todayExerciseMinutes(): Int {
        val (start, end) = todayRange()
        return aggregateDuration(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL, start, end)
    }

    /**
     * Returns the average BPM from midnight to now, truncated to Int. It is null when there is no
     * data, no client or no permission.
     */
    suspend fun restingOrAvgHeartRate(): Int? {
        val (start, end) = todayRange()
        return averageHeartRate(start, end)?.toInt()
    }

    /**
     * The six values come from separate sequential queries, each with its own permission check, so
     * they are not read as one consistent moment.
     */
    suspend fun snapshot(): HealthSnapshot = HealthSnapshot(
        steps = todaySteps(),
        sleepMinutes = lastNightSleepMinutes(),
        activeCalories = todayActiveCalories(),
        distanceMeters = todayDistanceMeters(),
        exerciseMinutes = todayExerciseMinutes(),
        heartRate = restingOrAvgHeartRate()
    )

    suspend fun getYesterdaySummary(): HealthDaySummary =
        getDaySummary(LocalDate.now(ZoneId.systemDefault()).minusDays(1))

    suspend fun getTodaySummary(): HealthDaySummary =
        getDaySummary(LocalDate.now(ZoneId.systemDefault()))

    /**
     * Summary of the latest-ending sleep session between 4 hours before and 12 hours after
     * the start of [referenceDate]'s calendar day. If no session exists, totalMinutes is 0.
     */
    suspend fun getNightSleep(referenceDate: Instant = Instant.now()): SleepSummary {
        return runCatching {
            val zone = ZoneId.systemDefault()
            val date = referenceDate.atZone(zone).toLocalDate()
            val dayStart = date.atStartOfDay(zone).toInstant()
            // The window runs from 20:00 the day before the reference date to noon on it. For a
            // reference date of the 10th, that is the 9th at 20:00 to the 10th at 12:00, so last
            // night's session is caught even if it started early.
            val window = dayStart.minus(Duration.ofHours(4)) to dayStart.plus(Duration.ofHours(12))
            // The window is 16 hours long, so the windows for consecutive reference days do not
            // overlap.
            val sessions = read<SleepSessionRecord>(window.first, window.second)
            // Only the session with the latest end time counts; a nap ending later inside the
            // window would replace the night's sleep.
            val session = sessions.maxByOrNull { it.endTime } ?: return emptySleep()
            val inBed = minutesBetween(session.startTime, session.endTime)
            var awake = 0
            var rem = 0
            var deep = 0
            var light = 0
            // Awake and out-of-bed stages are tracked separately and left out of the sleep total.
            // Plain sleeping stages and any unlisted stage type count as light.
            session.stages.forEach { stage ->
                val minutes = minutesBetween(stage.startTime, stage.endTime)
                when (stage.stage) {
                    SleepSessionRecord.STAGE_TYPE_SLEEPING -> light += minutes
                    SleepSessionRecord.STAGE_TYPE_DEEP -> deep += minutes
                    SleepSessionRecord.STAGE_TYPE_REM -> rem += minutes
                    SleepSessionRecord.STAGE_TYPE_AWAKE_IN_BED,
                    SleepSessionRecord.STAGE_TYPE_OUT_OF_BED,
                    SleepSessionRecord.STAGE_TYPE_AWAKE -> awake += minutes
                    else -> light += minutes
                }
            }
            // Example: a 480-minute session with 60 REM, 90 deep, 270 light and 60 awake gives a
            // total of 420 and an efficiency of 0.875.
            val total = if (session.stages.isEmpty()) inBed else rem + deep + light
            // If stages exist but add up to no sleep, for instance only awake stages, the total
            // falls back to the full time in bed.
            val totalMinutes = total.takeIf { it > 0 } ?: inBed
            SleepSummary(
                bedTime = session.startTime,
                wakeTime = session.endTime,
                totalMinutes = totalMinutes,
                remMinutes = rem,
                coreMinutes = light,
                deepMinutes = deep,
                awakeMinutes = awake,
                efficiency = if (inBed > 0) (totalMinutes.toDouble() / inBed).coerceIn(0.0, 1.0) else 0.0
            )
        }.onFailure { log("getNightSleep", it) }.getOrElse { emptySleep() }
    }

    /** This-week aggregates plus a % delta against the preceding 7 days. */
    suspend fun getWeekSummary(): WeekTrends {
        return runCatching {
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now(zone)
            // For today the 15th, this week is the 8th to the 14th and the previous week is the
            // 1st to the 7th; today is excluded from steps, energy, heart rate and workouts.
            val thisWeekStart = today.minusDays(7)
            val lastWeekStart = today.minusDays(14)
            val thisWeekStartInstant = thisWeekStart.atStartOfDay(zone).toInstant()
            val todayInstant = today.atStartOfDay(zone).toInstant()
            val lastWeekStartInstant = lastWeekStart.atStartOfDay(zone).toInstant()

            // Anchors are thisWeekStart + 1 through + 7, so for the 15th these are the nights
            // ending on the 9th through the 15th, which includes last night. Nights with no data
            // are dropped so they don't pull the average down.
            val sleepCurrent = (0 until 7).map {
                getNightSleep(thisWeekStart.plusDays(it.toLong() + 1).atStartOfDay(zone).toInstant()).totalMinutes
            }.filter { it > 0 }

            val sleepPrevious = (0 until 7).map {
                getNightSleep(lastWeekStart.plusDays(it.toLong() + 1).atStartOfDay(zone).toInstant()).totalMinutes
            }.filter { it > 0 }

            // Steps and energy are divided by 7 below whatever the number of days with data; sleep
            // instead averages only the nights that were found.
            val stepsCurrent = steps(thisWeekStartInstant, todayInstant)
            val stepsPrevious = steps(lastWeekStartInstant, thisWeekStartInstant)
            val caloriesCurrent = activeCalories(thisWeekStartInstant, todayInstant)
            val caloriesPrevious = activeCalories(lastWeekStartInstant, thisWeekStartInstant)
            val restingCurrent = averageHeartRate(thisWeekStartInstant, todayInstant)
            val restingPrevious = averageHeartRate(lastWeekStartInstant, thisWeekStartInstant)
            // The WEEK period runs up to tomorrow's midnight, so the filter removes today's
            // sessions to match the other current-week ranges.
            val workouts = getRecentWorkouts(HealthPeriod.WEEK)
                .filter { it.start >= thisWeekStartInstant && it.start < todayInstant }

            val currentSleep = sleepCurrent.averageOrZero().toInt()
            val previousSleep = sleepPrevious.averageOrZero()
            WeekTrends(
                avgSleepMinutes = currentSleep,
                avgSteps = (stepsCurrent / 7.0).toInt(),
                avgActiveEnergyKcal = caloriesCurrent / 7.0,
                workoutCount = workouts.size,
                avgRestingHR = restingCurrent,
                prevWeekDelta = if (previousSleep <= 0 && stepsPrevious <= 0 && caloriesPrevious <= 0 && restingPrevious == null) null
                    else WeekDelta(
                        sleepPct = currentSleep.toDouble().percentDelta(previousSleep),
                        stepsPct = stepsCurrent.toDouble().percentDelta(stepsPrevious.toDouble()),
                        activeEnergyPct = caloriesCurrent.percentDelta(caloriesPrevious),
                        restingHRPct = restingCurrent?.percentDelta(restingPrevious ?: 0.0) ?: 0.0
                    )
            )
        }.onFailure { log("getWeekSummary", it) }.getOrElse {
            // Any failure yields all-zero averages with no delta rather than an exception.
            WeekTrends(0, 0, 0.0, 0, null, null)
        }
    }

    suspend fun getRecentWorkouts(period: HealthPeriod): List<WorkoutSummary> {
        return runCatching {
            val (start, end) = rangeFor(period)
            val sessions = read<ExerciseSessionRecord>(start, end)
            // The id is a name-based UUID of start, end and exercise type, so rereading the same
            // session yields the same id. Two sessions sharing all three values get the same id.
            sessions.sortedByDescending { it.startTime }.map { session ->
                val id = UUID.nameUUIDFromBytes(
                    "${session.startTime}-${session.endTime}-${session.exerciseType}".toByteArray()
                )
                // Energy, distance and heart rate are not read for workouts; they are set to 0.0
                // and null here.
                WorkoutSummary(
                    id = id,
                    activity = activityName(session.exerciseType),
                    start = session.startTime,
                    durationSeconds = Duration.between(session.startTime, session.endTime).seconds
                        .toInt()
                        .coerceAtLeast(0),
                    energyKcal = 0.0,
                    distanceMeters = null,
                    avgHeartRate = null
                )
            }
        }.onFailure { log("getRecentWorkouts", it) }.getOrDefault(emptyList())
    }

    private suspend fun getDaySummary(day: LocalDate): HealthDaySummary {
        val zone = ZoneId.systemDefault()
        // Steps, energy, distance and heart rate use the exact local day. Workouts instead come
        // from rangeFor: today's date maps to TODAY and every other date maps to YESTERDAY.
        val (start, end) = localDayRange(day, zone)
        return HealthDaySummary(
            date = start,
            steps = steps(start, end).toInt(),
            activeEnergyKcal = activeCalories(start, end),
            basalEnergyKcal = 0.0,
            distanceMeters = distance(start, end),
            standMinutes = 0,
            restingHeartRate = averageHeartRate(start, end),
            workouts = getRecentWorkouts(
                if (day == LocalDate.now(zone)) HealthPeriod.TODAY else HealthPeriod.YESTERDAY
            )
        )
    }

    private suspend fun steps(start: Instant, end: Instant): Long =
        aggregateLong(StepsRecord.COUNT_TOTAL, start, end)

    private suspend fun activeCalories(start: Instant, end: Instant): Double =
        aggregateEnergy(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL, start, end)

    private suspend fun distance(start: Instant, end: Instant): Double =
        aggregateLength(DistanceRecord.DISTANCE_TOTAL, start, end)

    private suspend fun averageHeartRate(start: Instant, end: Instant): Double? =
        runCatching {
            // Heart rate returns null rather than 0 when there is no value, so callers can tell
            // missing data apart from a real reading.
            aggregate(setOf(HeartRateRecord.BPM_AVG), start, end)?.get(HeartRateRecord.BPM_AVG)?.toDouble()
        }.onFailure { log("averageHeartRate", it) }.getOrNull()

    private suspend fun aggregateLong(
        metric: AggregateMetric<Long>,
        start: Instant,
        end: Instant
    ): Long = runCatching {
        // The result is 0 when there is no client, no permission, no value for the metric, or an
        // exception.
        aggregate(setOf(metric), start, end)?.get(metric) ?: 0L
    }.onFailure { log("aggregateLong", it) }.getOrDefault(0L)

    private suspend fun aggregateEnergy(
        metric: AggregateMetric<Energy>,
        start: Instant,
        end: Instant
    ): Double = runCatching {
        aggregate(setOf(metric), start, end)?.get(metric)?.inKilocalories ?: 0.0
    }.onFailure { log("aggregateEnergy", it) }.getOrDefault(0.0)

    private suspend fun aggregateLength(
        metric: AggregateMetric<Length>,
        start: Instant,
        end: Instant
    ): Double = runCatching {
        aggregate(setOf(metric), start, end)?.get(metric)?.inMeters ?: 0.0
    }.onFailure { log("aggregateLength", it) }.getOrDefault(0.0)

    private suspend fun aggregateDuration(
        metric: AggregateMetric<Duration>,
        start: Instant,
        end: Instant
    ): Int = runCatching {
        // Minutes are truncated, so 90 seconds counts as 1 minute.
        aggregate(setOf(metric), start, end)?.get(metric)
            ?.toMinutes()
            ?.toInt()
            ?.coerceAtLeast(0)
            ?: 0
    }.onFailure { log("aggregateDuration", it) }.getOrDefault(0)

    /**
     * There is no error handling here; the aggregate* and averageHeartRate wrappers catch failures
     * and turn the null result into their own defaults.
     */
    private suspend fun aggregate(
        metrics: Set<AggregateMetric<*>>,
        start: Instant,
        end: Instant
    ): AggregationResult? {
        val client = clientOrNull() ?: return null
        if (!hasAllPermissions()) return null
        return client.aggregate(
            AggregateRequest(metrics, TimeRangeFilter.between(start, end))
        )
    }

    /**
     * inline and reified so that T::class can build the request. return@runCatching leaves only
     * the lambda with an empty list when there is no client.
     */
    private suspend inline fun <reified T : Record> read(
        start: Instant,
        end: Instant
    ): List<T> = runCatching {
        val client = clientOrNull() ?: return@runCatching emptyList()
        if (!hasAllPermissions()) {
            emptyList()
        } else {
            client.readRecords(
                ReadRecordsRequest(T::class, TimeRangeFilter.between(start, end))
            ).records
        }
    }.onFailure { log("read ${T::class.simpleName}", it) }.getOrDefault(emptyList())

    private fun clientOrNull(): HealthConnectClient? {
        // Availability is checked on every call, before the cache, so a cached client is not
        // handed out once the SDK stops reporting as available.
        if (!isAvailable()) return null
        cachedClient?.let { return it }
        // A failed getOrCreate is not cached, so the next call tries again.
        return runCatching {
            HealthConnectClient.getOrCreate(context)
        }.onFailure { log("getOrCreate", it) }.getOrNull()
            ?.also { cachedClient = it }
    }

    private fun todayRange(): Pair<Instant, Instant> {
        val zone = ZoneId.systemDefault()
        // The range ends at the current instant, so today's figures cover a partial day.
        return LocalDate.now(zone).atStartOfDay(zone).toInstant() to Instant.now()
    }

    private fun rollingDayRange(days: Long): Pair<Instant, Instant> {
        val zone = ZoneId.systemDefault()
        val start = LocalDate.now(zone).minusDays(days.coerceAtLeast(0))
            .atStartOfDay(zone)
            .toInstant()
        return start to Instant.now()
    }

    /**
     * For today the 15th: TODAY is the 15th to the 16th, YESTERDAY is the 14th to the 15th, and
     * WEEK runs from the 8th to the 16th, which is eight calendar days including today. MONTH
     * starts 30 days back and also ends at the 16th.
     */
    private fun rangeFor(period: HealthPeriod): Pair<Instant, Instant> {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        val start = when (period) {
            HealthPeriod.TODAY -> today
            HealthPeriod.YESTERDAY -> today.minusDays(1)
            HealthPeriod.WEEK -> today.minusDays(7)
            HealthPeriod.MONTH -> today.minusDays(30)
        }
            .atStartOfDay(zone)
            .toInstant()
        val finalEnd = if (period == HealthPeriod.YESTERDAY) {
            today.atStartOfDay(zone).toInstant()
        } else {
            end
        }
        return start to finalEnd
    }

    /**
     * Types not listed become "exercise_" followed by the numeric type code.
     */
    private fun activityName(type: Int): String = when (type) {
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL,
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING -> "strength"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        else -> "exercise_$type"
    }

    /**
     * Bed and wake times are null and all minute counts and efficiency are zero, which callers
     * read as no sleep found.
     */
    private fun emptySleep() = SleepSummary(null, null, 0, 0, 0, 0, 0, 0.0)

    /**
     * Partial minutes are truncated, so 59 seconds gives 0, and a reversed range gives 0 instead
     * of a negative number.
     */
    private fun minutesBetween(start: Instant, end: Instant): Int =
        Duration.between(start, end).toMinutes().toInt().coerceAtLeast(0)

    private fun List<Int>.averageOrZero(): Double = if (isEmpty()) 0.0 else average()

    /**
     * Example: 8000 against a previous 10000 gives -20.0. A zero or negative previous value gives
     * 0.0 instead of dividing by zero.
     */
    private fun Double.percentDelta(previous: Double): Double =
        if (previous > 0.0) ((this - previous) / previous) * 100.0 else 0.0

    // Failures are swallowed and nothing is logged; a cancellation is rethrown so the caller stops.
    private fun log(operation: String, throwable: Throwable) {
        if (throwable is CancellationException) throw throwable
    }

    private companion object {
        /**
         * These are the keys read and written by the flag methods above.
         */
        const val KEY_DISCLOSURE_ACCEPTED = "health_disclosure_v1_accepted"
        const val KEY_SYNC_ENABLED = "sync_enabled"
    }
}
