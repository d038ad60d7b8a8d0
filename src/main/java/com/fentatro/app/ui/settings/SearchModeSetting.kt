/*
 * Search modes paired with their wire strings.
 */
package com.fentatro.app.ui.settings

import java.util.Locale

enum class SearchModeSetting(val wireValue: String) {
    Auto("auto"),
    Thorough("thorough"),
    Fast("fast");

    companion object {
        /**
         * Trims and lowercases with Locale.ROOT first, so " FAST " gives Fast, while null or
         * unknown values give null.
         */
        fun fromWireValue(value: String?): SearchModeSetting? =
            entries.firstOrNull { it.wireValue == value?.trim()?.lowercase(Locale.ROOT) }
    }
}
