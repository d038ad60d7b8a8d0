/*
 * Theme choices with stored string keys, a cycling order and a lenient parser.
 */
package com.fentatro.app.data.prefs

enum class ThemeMode(
    val storageValue: String,
) {
    BROWN(storageValue = "brown"),
    SYSTEM(storageValue = "system"),
    LIGHT(storageValue = "light"),
    DARK(storageValue = "dark"),
    PEARL(storageValue = "pearl"),
    ;

    /**
     * Cycles BROWN, SYSTEM, LIGHT, PEARL, DARK, then back to BROWN, which is not declaration
     * order.
     */
    fun next(): ThemeMode = when (this) {
        BROWN -> SYSTEM
        SYSTEM -> LIGHT
        LIGHT -> PEARL
        DARK -> BROWN
        PEARL -> DARK
    }

    companion object {
        /**
         * Null or unknown values fall back to BROWN.
         */
        fun fromStorage(value: String?): ThemeMode =
            entries.firstOrNull { it.storageValue == value } ?: BROWN
    }
}
