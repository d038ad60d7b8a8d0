/*
 * Lists the three widget sizes, each with a string key for storage.
 */
package com.fentatro.app.data.prefs

enum class AgentWidgetSize(val storageValue: String) {
    COMPACT("compact"),
    REGULAR("regular"),
    EXPANDED("expanded");
    
    companion object {
        /**
         * Unknown keys return null.
         */
        fun fromStorage(value: String) = entries.firstOrNull { it.storageValue == value }
    }
}
