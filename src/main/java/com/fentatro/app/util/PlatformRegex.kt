package com.fentatro.app.util

import java.util.regex.Pattern

/**
 * Builds a [Regex] whose `\w`, `\b`, `\d` and `\s` classes are Unicode-aware, as they are in
 * Android's ICU engine, so Cyrillic words match the same way on the JVM. Where the engine does
 * not accept the flag, the pattern is compiled without it.
 */
fun platformRegex(pattern: String, vararg options: RegexOption): Regex {
    var flags = options.fold(0) { acc, option -> acc or option.value }
    // Kotlin's IGNORE_CASE also folds non-ASCII letters; keep that here.
    if (flags and Pattern.CASE_INSENSITIVE != 0) flags = flags or Pattern.UNICODE_CASE
    val compiled = try {
        Pattern.compile(pattern, flags or Pattern.UNICODE_CHARACTER_CLASS)
    } catch (_: IllegalArgumentException) {
        Pattern.compile(pattern, flags)
    }
    return compiled.toRegex()
}

/**
 * [platformRegex] for a pattern that may be blanked: an empty pattern would match everywhere (a
 * replace would put its replacement between every two characters, a line test would take every
 * line), so it matches nothing instead.
 */
fun blankablePlatformRegex(pattern: String): Regex = if (pattern.isEmpty()) Regex("(?!)") else platformRegex(pattern)
