/*
 * Maps four communication styles to the string keys they are stored under, and back again.
 */
package com.fentatro.app.data.agent

enum class AgentCommunicationStyle(val storageValue: String) {
    CONCISE("concise"),
    FRIENDLY("friendly"),
    BUSINESS("business"),
    CARING("caring");

    companion object {
        fun fromStorage(value: String?): AgentCommunicationStyle {
            // Null or unmatched values, such as "formal", yield FRIENDLY.
            return entries.firstOrNull { it.storageValue == value } ?: FRIENDLY
        }
    }
}
