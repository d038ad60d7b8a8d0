/*
 * Lists the stored base themes; fromStorage returns null for null or unrecognized strings.
 */
package com.fentatro.app.data.prefs

enum class BaseTheme(val storageValue: String) {
    CLASSIC("classic"),
    DARK("dark"),
    WHITE("white");

    companion object {
        fun fromStorage(value: String?): BaseTheme? = entries.firstOrNull { it.storageValue == value }
    }
}
