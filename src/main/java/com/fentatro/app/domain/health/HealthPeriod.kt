/*
 * Parses stored period strings into health periods; unknown or null input becomes WEEK.
 */
package com.fentatro.app.domain.health

enum class HealthPeriod(val raw: String) {
    TODAY("today"),
    YESTERDAY("yesterday"),
    WEEK("week"),
    MONTH("month");

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Today" also falls back to WEEK.
         */
        fun from(raw: String?): HealthPeriod = entries.firstOrNull { it.raw == raw } ?: WEEK
    }
}
