/*
 * A no-argument click action that passes the captured course's id to onOpen.
 */
package com.fentatro.app.ui.learning

internal class OpenCourseAction(
    private val onOpen: (String) -> Unit,
    private val course: TrainerCourseUi,
) : () -> Unit {
    override fun invoke() {
        onOpen(course.id)
    }
}
