/*
 * Small helpers for the trainer screen that pick the starting course-selection state and turn
 * errors into short text for the user.
 */
package com.fentatro.app.ui.learning

/**
 * A null, empty or whitespace-only id gives Missing; any other id gives Loading.
 */
fun initialTrainerCourseSelection(courseId: String?): TrainerCourseSelectionUi =
    if (courseId.isNullOrBlank()) {
        TrainerCourseSelectionUi.Missing
    } else {
        TrainerCourseSelectionUi.Loading
    }

/**
 * A null or blank message gives the fixed fallback; any other message is trimmed and cut to 240
 * characters.
 */
internal fun Throwable.readableError(): String =
    localizedMessage
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.take(240)
        ?: "Попробуйте ещё раз"

/**
 * Lowercases the text first, so "Network Timeout" matches "network".
 */
internal fun String.isOfflineLike(): Boolean {
    val normalized = lowercase()
    return listOf("нет связи", "подключ", "network", "timeout", "сеть").any(normalized::contains)
}
