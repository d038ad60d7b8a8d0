/*
 * Forwards a course id to the view model's selectCourse when called as a one-argument function.
 */
package com.fentatro.app.ui.learning

internal class SelectCourseReference(
    private val viewModel: KnowledgeTrainerViewModel,
) : (String) -> Unit {
    override fun invoke(courseId: String) {
        viewModel.selectCourse(courseId)
    }
}
