/*
 * Gathers the parts of a brief snapshot: today's and tomorrow's calendar events as API records
 * with ISO-8601 time strings, an empty mail list, and a health record built from several Health
 * Connect queries. Each repository or service call is wrapped in runCatchingCancellable and read
 * with getOrDefault or getOrNull, so a failed call yields an empty list, false, null or zero
 * instead of ending collection. The permission check result goes to collectBriefHealthSnapshot
 * together with the block that runs the health queries.
 */
package com.fentatro.app.domain.brief

import com.fentatro.app.data.api.BriefSnapshotCalendarEvent
import com.fentatro.app.data.api.BriefSnapshotGmailItem
import com.fentatro.app.data.api.BriefSnapshotHealth
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.data.mail.MailRepository
import com.fentatro.app.domain.health.HealthConnectService
import java.time.Instant
import javax.inject.Inject

class AndroidBriefSnapshotSource @Inject constructor(
    private val mailRepository: MailRepository,
    private val calendarRepository: CalendarRepository,
    private val healthConnectService: HealthConnectService,
) : BriefSnapshotSource {
    override suspend fun collect(): BriefSnapshotParts {
        // The snapshot carries no mail items.
        val mail = emptyList<BriefSnapshotGmailItem>()
        // Event times are epoch milliseconds, and Instant.toString renders them in UTC ISO-8601;
        // for example, 0 becomes 1970-01-01T00:00:00Z. The numeric id is turned into a string.
        val events = runCatchingCancellable { calendarRepository.eventsForTodayAndTomorrow() }
            .getOrDefault(emptyList())
            .map { event ->
                BriefSnapshotCalendarEvent(
                    id = event.id.toString(),
                    title = event.title,
                    start = Instant.ofEpochMilli(event.startTime).toString(),
                    end = Instant.ofEpochMilli(event.endTime).toString(),
                    location = event.location,
                )
            }
        // A failed permission check counts as no access.
        val healthHasAccess = runCatchingCancellable {
            healthConnectService.hasAllPermissions()
        }.getOrDefault(false)
        // Each health value falls back to null or zero when its query fails.
        val health = collectBriefHealthSnapshot(healthHasAccess) {
            // This is the lookback window for the two range totals below, which fill the last7d
            // fields.
            val snapshotLookbackDays = 7L
            val healthTrends = runCatchingCancellable { healthConnectService.getWeekSummary() }.getOrNull()
            val yesterday = runCatchingCancellable { healthConnectService.getYesterdaySummary() }.getOrNull()
            val sleepMinutes = runCatchingCancellable {
                healthConnectService.lastNightSleepMinutes()
            }.getOrDefault(0)
            // If the week summary fails, healthTrends is null, so all three weekly averages taken
            // from it become 0 together.
            val avgSleepMinutes = healthTrends?.avgSleepMinutes ?: 0
            val todaySteps = runCatchingCancellable {
                healthConnectService.todaySteps()
            }.getOrDefault(0L)
            val todayActiveCalories = runCatchingCancellable {
                healthConnectService.todayActiveCalories()
            }.getOrDefault(0.0)
            // Yesterday's step count is widened to Long to match todaySteps, and a missing summary
            // gives 0.
            val yesterdaySteps = yesterday?.steps?.toLong() ?: 0L
            val yesterdayActiveKcal = yesterday?.activeEnergyKcal ?: 0.0
            val avgSteps = healthTrends?.avgSteps ?: 0
            val avgActiveKcal = healthTrends?.avgActiveEnergyKcal ?: 0.0
            val snapshotTotalSteps = runCatchingCancellable {
                healthConnectService.getStepsForRange(snapshotLookbackDays)
            }.getOrDefault(0L)
            val snapshotTotalActiveKcal = runCatchingCancellable {
                healthConnectService.getActiveEnergyForRange(snapshotLookbackDays)
            }.getOrDefault(0.0)

            BriefSnapshotHealth(
                lastNightSleepMinutes = sleepMinutes,
                weekAvgSleepMinutes = avgSleepMinutes,
                todaySteps = todaySteps,
                todayActiveEnergyKcal = todayActiveCalories,
                yesterdaySteps = yesterdaySteps,
                yesterdayActiveEnergyKcal = yesterdayActiveKcal,
                weekAvgSteps = avgSteps,
                weekAvgActiveEnergyKcal = avgActiveKcal,
                last7dStepsTotal = snapshotTotalSteps,
                last7dActiveEnergyKcalTotal = snapshotTotalActiveKcal,
            )
        }
        // The gmail list here is always empty, and the calendar list is empty when the event query
        // failed.
        return BriefSnapshotParts(gmail = mail, calendar = events, health = health)
    }
}
