package com.fentatro.app.data.prefs

/**
 * Accent presets.
 *
 * [storageValue] is the persisted form, kept apart from the enum names.
 */
enum class AccentMode(val storageValue: String) {
    CORAL("coral"),
    IRIS("iris"),
    OCEAN("ocean"),
    LAGOON("lagoon"),
    AMBER("amber"),
    BERRY("berry");

    companion object {
        /**
         * Returns null for null or unknown values, so each caller picks its own fallback.
         */
        fun fromStorage(value: String?): AccentMode? =
            entries.firstOrNull { it.storageValue == value }
    }
}
