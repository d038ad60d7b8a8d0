/*
 * Agent scenarios, each with a stable string key for storage. fromStorage maps a stored key back
 * and falls back to MULTIPLE_ATTENTION when the value is null or unknown.
 */
package com.fentatro.app.data.agent

enum class AgentScenario(val storageValue: String) {
    CALM("calm"),
    FIRST_OPEN("first_open"),
    LOW_BALANCE("low_balance"),
    INTERNET_OFF("internet_off"),
    OUTAGE("outage"),
    IMPORTANT_MAIL("important_mail"),
    CALENDAR_CONFLICT("calendar_conflict"),
    MULTIPLE_ATTENTION("multiple_attention"),
    SYNC_ERROR("sync_error"),
    NO_INTEGRATIONS("no_integrations"),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive: "CALM" yields MULTIPLE_ATTENTION, not CALM.
         */
        fun fromStorage(value: String?): AgentScenario =
            entries.firstOrNull { it.storageValue == value } ?: MULTIPLE_ATTENTION
    }
}
