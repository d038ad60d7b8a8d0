/*
 * Resolves a study-course chat message into a course id. It reports the id through onReady only if
 * the request's generation, the screen and the message are all still current. Otherwise it shows
 * an error.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.ChatFeaturePayload
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.features.chatFeatureKindFromStorage
import com.fentatro.app.data.features.decodeChatFeatureResponse
import com.fentatro.app.data.features.stableStudyOriginKey
import com.fentatro.app.data.learning.toStudyCourseDraft
import com.fentatro.app.domain.models.ChatMessage

import java.util.concurrent.CancellationException

internal suspend fun ChatViewModel.runStudyCourseFromChat(
    message: ChatMessage,
    course: GeneratedStudyCourse,
    requestGeneration: Long,
    onReady: (String) -> Unit,
) {
    try {
        // If the stored kind isn't Study, or the safe text is null or blank, this fails and
        // control goes to the error handler below.
        val safeText = message.chatFeatureSafeText?.takeIf { chatFeatureKindFromStorage(message.chatFeatureKind) == ChatFeatureKind.Study && it.isNotBlank() }
            ?: error("Курс недоступен")
        val session = tokenStore.currentSession()
        if (session.accessToken.isNullOrBlank()) error("Войдите в аккаунт")
        val payload = decodeChatFeatureResponse(message.content, expectedKind = ChatFeatureKind.Study)?.payload as? ChatFeaturePayload.Study
        // The origin key embedded in the decoded Study payload comes first. If decoding yields no
        // Study payload, the key is derived from the course.
        val localOriginKey = payload?.originKey ?: stableStudyOriginKey(course)
        val courseId = studyRepository.ensureChatCourseGraph(
            draft = course.toStudyCourseDraft(
                sourceName = "Материал из чата",
            ),
            stableOriginKey = localOriginKey,
            expectedSession = session,
        )
        val chatGenerationIsCurrent = studyCourseNavigationIsCurrent(
            requestGeneration = requestGeneration,
            activeGeneration = chatContextGeneration,
            screenVisible = responseProgressScreenVisible,
            messageStillVisible = _state.value.messages.any { it.id == message.id && it.sessionId == message.sessionId },
        )
        if (chatGenerationIsCurrent) onReady(courseId)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw cancelled
    } catch (error: Throwable) {
        // A stale request or a hidden screen gets no error. A blank message falls back to the
        // generic text.
        if (requestGeneration == chatContextGeneration && responseProgressScreenVisible) {
            _state.value = _state.value.copy(
                error = error.localizedMessage?.trim()?.ifBlank { null } ?: "Не удалось открыть курс",
            )
        }
    }
}
