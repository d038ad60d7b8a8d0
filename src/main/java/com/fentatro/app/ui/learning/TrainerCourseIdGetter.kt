/*
 * A stateless function object that returns course.id for any TrainerCourseUi it is given.
 */
package com.fentatro.app.ui.learning

private object TrainerCourseIdGetter : Function1<TrainerCourseUi, String> {
    override fun invoke(course: TrainerCourseUi): String = course.id
}
