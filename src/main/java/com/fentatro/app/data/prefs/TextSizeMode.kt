package com.fentatro.app.data.prefs

/**
 * Maps each text size to its stored string and scale factor. A null or unrecognized stored value
 * decodes as NORMAL.
 */
enum class TextSizeMode(val storageValue: String, val scale: Float) {
    SMALL("small", 0.9f),
    NORMAL("normal", 1f),
    LARGE("large", 1.15f);

    companion object {
        fun fromStorage(value: String?): TextSizeMode =
            entries.firstOrNull { it.storageValue == value } ?: NORMAL
    }
}
