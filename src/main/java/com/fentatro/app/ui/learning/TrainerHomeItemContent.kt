/*
 * Renders one lazy-list row per course: each row looks up its course by index and gives
 * TrainerCourseCard a click action bound to that course.
 */
package com.fentatro.app.ui.learning

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TrainerHomeItemContent(
    private val items: List<TrainerCourseUi>,
    private val onOpen: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Item(index: Int) {
        val course = items[index]
        // Keyed on onOpen and course, so the same action object is reused across recompositions
        // until either of them changes.
        val openAction = remember(onOpen, course) { OpenCourseAction(onOpen, course) }
        TrainerCourseCard(course, openAction)
    }
}
