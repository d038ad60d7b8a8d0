@file:JvmName("BriefSnapshotUploaderKt")

package com.fentatro.app.domain.brief

import com.fentatro.app.data.api.BriefSnapshotHealth
import java.util.concurrent.CancellationException

/**
 * Collects health aggregates only when the caller confirmed Health Connect access. Without access
 * [emptyBriefSnapshotHealth] supplies zero aggregates and [collector] is never called.
 */
internal suspend fun collectBriefHealthSnapshot(
    accessGranted: Boolean,
    collector: suspend () -> BriefSnapshotHealth,
): BriefSnapshotHealth = if (accessGranted) collector() else emptyBriefSnapshotHealth()

/**
 * Every aggregate is zero here, so the request carries zeros rather than omitting health fields.
 */
internal fun emptyBriefSnapshotHealth(): BriefSnapshotHealth = BriefSnapshotHealth(
    lastNightSleepMinutes = 0,
    weekAvgSleepMinutes = 0,
    todaySteps = 0L,
    todayActiveEnergyKcal = 0.0,
    yesterdaySteps = 0L,
    yesterdayActiveEnergyKcal = 0.0,
    weekAvgSteps = 0,
    weekAvgActiveEnergyKcal = 0.0,
    last7dStepsTotal = 0L,
    last7dActiveEnergyKcalTotal = 0.0,
)

/**
 * Capture a [block]'s [Result] without swallowing cancellation.
 */
internal suspend fun <T> runCatchingCancellable(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (throwable: CancellationException) {
    // On the JVM, coroutine cancellation uses this exception type, so rethrowing keeps
    // cancellation propagating; every other throwable becomes a failure.
    throw throwable
} catch (throwable: Throwable) {
    Result.failure(throwable)
}
