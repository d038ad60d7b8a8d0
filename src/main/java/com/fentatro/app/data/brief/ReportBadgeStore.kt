/*
 * Stores one boolean flag per calendar day under a key built from the formatted date, so each new
 * day starts out not dismissed.
 */
package com.fentatro.app.data.brief

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Remembers, per Moscow day, whether the user dismissed the report badge.
 * Backed by SharedPreferences.
 */
@Singleton
class ReportBadgeStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("fentatro_report_badge", Context.MODE_PRIVATE)

    /**
     * Builds the key anew on each call, so once the date rolls over, reads and writes move to a
     * new key.
     */
    private fun todayKey(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            // Fixing the zone ties the day boundary to that zone rather than to the device's own
            // time zone.
            timeZone = TimeZone.getTimeZone("Europe/Moscow")
        }
        // Keys for earlier days are never removed here, so each dismissed day leaves one entry in
        // the file.
        return "dismissed_${fmt.format(Date())}"
    }

    /**
     * A missing key reads as false, so a day with no dismissal counts as not dismissed.
     */
    fun isDismissedToday(): Boolean = prefs.getBoolean(todayKey(), false)

    fun markDismissedToday() {
        // apply() writes to disk in the background, but the new value is visible to
        // isDismissedToday at once.
        prefs.edit().putBoolean(todayKey(), true).apply()
    }
}
