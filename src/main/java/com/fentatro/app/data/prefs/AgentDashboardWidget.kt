/*
 * Names each dashboard widget and pairs it with the string key used to save it in preferences.
 */
package com.fentatro.app.data.prefs

enum class AgentDashboardWidget(val storageValue: String) {
    WEATHER("weather"),
    CURRENCY("currency"),
    NEWS("news"),
    HEALTH("health"),
    ABSENCE_SUMMARY("absence"),
    MAIL("mail"),
    CALENDAR("calendar"),
    TELECOM("telecom"),
    OTHER_SERVICES("other");
    
    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown or stale key returns null.
         */
        fun fromStorage(value: String) = entries.firstOrNull { it.storageValue == value }
    }
}
