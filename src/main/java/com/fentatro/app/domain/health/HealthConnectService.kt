package com.fentatro.app.domain.health

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

const val HEALTH_SYNC_ENABLED_DEFAULT = false

const val HEALTH_DISCLOSURE_V1_ACCEPTED_DEFAULT = false

private const val TAG = "HealthConnectService"

private const val HEALTH_PREFERENCES = "health_connect_preferences"

private const val KEY_SYNC_ENABLED = "sync_enabled"

private const val KEY_DISCLOSURE_V1_ACCEPTED = "health_disclosure_v1_accepted"

/**
 * Access needs all three flags; any one false denies it.
 */
fun isHealthDataAccessAllowed(
    disclosureAccepted: Boolean,
    syncEnabled: Boolean,
    allPermissionsGranted: Boolean,
): Boolean = disclosureAccepted && syncEnabled && allPermissionsGranted

fun localDayRange(
    day: LocalDate,
    zone: ZoneId,
): Pair<Instant, Instant> {
    val start = day.atStartOfDay(zone).toInstant()
    // End is the next day's start and is exclusive. On DST-change days the range spans 23 or 25
    // hours.
    val end = day.plusDays(1).atStartOfDay(zone).toInstant()
    return start to end
}
