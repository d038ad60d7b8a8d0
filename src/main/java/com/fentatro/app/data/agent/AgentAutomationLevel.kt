/*
 * Maps automation levels to stored strings and back.
 */
package com.fentatro.app.data.agent

enum class AgentAutomationLevel(val storageValue: String) {
    OBSERVE("observe"),
    SUGGEST("suggest"),
    CONFIRM("confirm"),
    AUTOMATIC("automatic");

    companion object {
        /**
         * Null or unknown input, for example "manual", falls back to SUGGEST.
         */
        fun fromStorage(value: String?): AgentAutomationLevel =
            entries.firstOrNull { it.storageValue == value } ?: SUGGEST
    }
}
