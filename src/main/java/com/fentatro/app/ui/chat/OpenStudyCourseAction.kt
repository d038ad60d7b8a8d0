/*
 * Binds one chat message to a course-opening callback, so each chosen course is forwarded together
 * with that message.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.domain.models.ChatMessage

private class OpenStudyCourseAction(
    private val onOpenStudyCourse: (ChatMessage, GeneratedStudyCourse) -> Unit,
    private val message: ChatMessage
) : (GeneratedStudyCourse) -> Unit {
    override fun invoke(course: GeneratedStudyCourse) {
        onOpenStudyCourse(message, course)
    }
}
