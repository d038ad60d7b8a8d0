/*
 * Turns study material, either a picked file or pasted text, into a saved course through the AI
 * feature repository, and exposes the course list, the selected course and a single action banner
 * to the UI. The selected course id lives in the SavedStateHandle, and the course flows are
 * derived from it. Every action reports through one shared action state plus a retry closure. A
 * generation job that is running blocks new generations and retries, and the banner cannot be
 * cleared while it shows Loading.
 */
package com.fentatro.app.ui.learning

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.features.FeatureAiRepository
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.learning.StudyCourse
import com.fentatro.app.data.learning.StudyCourseDetails
import com.fentatro.app.data.learning.StudyRepository
import com.fentatro.app.data.learning.StudyReviewRating
import com.fentatro.app.data.learning.toStudyCourseDraft
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class KnowledgeTrainerViewModel @Inject constructor(
    private val studyRepository: StudyRepository,
    private val featureAiRepository: FeatureAiRepository,
    private val tokenStore: TokenStore,
    private val savedStateHandle: SavedStateHandle,
) : ViewModel() {
    /**
     * Kept in SavedStateHandle so the selection survives process recreation; selectCourse writes
     * it and every selected-course flow below reacts to it.
     */
    private val selectedCourseId: StateFlow<String?> = savedStateHandle.getStateFlow(SELECTED_COURSE_KEY, null)

    val courses: StateFlow<List<TrainerCourseUi>> = studyRepository.observeCourses()
        .map { courses -> courses.map { it.toUi() } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * flatMapLatest drops the previous course's observation when the id changes. A null or blank
     * id maps straight to Missing. Otherwise Loading is emitted first, then Ready for each details
     * value, or Missing when the repository emits null, for example after the course is deleted.
     */
    internal val selectedCourseState: StateFlow<TrainerCourseSelectionUi> = selectedCourseId
        .flatMapLatest { courseId ->
            if (courseId.isNullOrBlank()) {
                flowOf<TrainerCourseSelectionUi>(TrainerCourseSelectionUi.Missing)
            } else {
                studyRepository.observeCourse(courseId)
                    .map { details ->
                        details?.toUi()?.let(TrainerCourseSelectionUi::Ready)
                            ?: TrainerCourseSelectionUi.Missing
                    }
                    .onStart { emit(TrainerCourseSelectionUi.Loading) }
            }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            initialTrainerCourseSelection(selectedCourseId.value),
        )

    /**
     * Flattens the selection to just the detail, so Loading and Missing both read as null here.
     */
    val selectedCourse: StateFlow<TrainerCourseDetailUi?> = selectedCourseState
        .map { (it as? TrainerCourseSelectionUi.Ready)?.detail }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    private val _actionState = MutableStateFlow<ActionStatePresentation?>(null)
    val actionState: StateFlow<ActionStatePresentation?> = _actionState.asStateFlow()
    private val _retryAvailable = MutableStateFlow(false)
    val retryAvailable: StateFlow<Boolean> = _retryAvailable.asStateFlow()
    /**
     * Used only as a busy flag: while active, runGeneration and retryLastAction return without
     * doing anything.
     */
    private var generationJob: Job? = null
    /**
     * Re-invokes the public entry point with the same arguments, so validation runs again on
     * retry.
     */
    private var retryAction: (() -> Unit)? = null

    fun selectCourse(courseId: String?) {
        savedStateHandle[SELECTED_COURSE_KEY] = courseId
    }

    fun createFromFile(uri: Uri, displayName: String, mimeType: String, declaredSize: Long?) {
        // The limit is 25 × 1024 × 1024 = 26,214,400 bytes. An unknown (null) size skips this
        // check and goes on to generation.
        if (declaredSize != null && declaredSize > MAX_FEATURE_FILE_BYTES) {
            showError("Файл больше 25 МБ")
            return
        }
        // The display name doubles as the loading message. If a generation is already running,
        // this call is dropped without any message.
        runGeneration(loadingMessage = displayName, retry = { createFromFile(uri, displayName, mimeType, declaredSize) }) { session ->
            val generated = featureAiRepository.generateStudyFromFile(uri, displayName, mimeType)
            saveGeneratedCourse(generated, displayName, mimeType, session)
        }
    }

    fun createFromText(title: String, text: String) {
        val safeTitle = title.trim().ifBlank { "Курс из текста" }
        val safeText = text.trim()
        // Length is counted after trimming, so 130 characters of which 20 are spaces fail this
        // check.
        if (safeText.length < 120) {
            showError("Добавьте хотя бы небольшой фрагмент учебного текста")
            return
        }
        // The retry captures the already trimmed values; trimming them again changes nothing.
        runGeneration(loadingMessage = safeTitle, retry = { createFromText(safeTitle, safeText) }) { session ->
            val generated = featureAiRepository.generateStudyFromText(safeTitle, safeText)
            saveGeneratedCourse(generated, "Вставленный текст", "text/plain", session)
        }
    }

    fun reviewCard(cardId: String, rating: StudyReviewRating) {
        viewModelScope.launch {
            // runCatching also catches a cancellation of this coroutine and routes it to
            // showError.
            runCatching { studyRepository.reviewCard(cardId, rating) }
                .onFailure { showError(it.readableError()) { reviewCard(cardId, rating) } }
        }
    }

    fun answerQuestion(questionId: String, selectedIndex: Int) {
        viewModelScope.launch {
            runCatching { studyRepository.answerQuestion(questionId, selectedIndex) }
                .onFailure { showError(it.readableError()) { answerQuestion(questionId, selectedIndex) } }
        }
    }

    fun deleteCourse(courseId: String) {
        viewModelScope.launch {
            runCatching { studyRepository.deleteCourse(courseId) }
                .onSuccess {
                    // Clearing the selection moves selectedCourseState to Missing, so the UI
                    // leaves the deleted course's view.
                    selectCourse(null)
                    retryAction = null
                    _retryAvailable.value = false
                    _actionState.value = ActionStatePresentation(ActionStateKind.Success, "Курс удалён")
                }
                .onFailure { showError(it.readableError()) { deleteCourse(courseId) } }
        }
    }

    /**
     * Clears the banner and then re-runs the stored action. If the banner is Loading,
     * clearActionState returns early and leaves retryAction set.
     */
    fun retryLastAction() {
        val retry = retryAction ?: return
        if (generationJob?.isActive == true) return
        clearActionState()
        retry()
    }

    fun clearActionState() {
        // A Loading banner cannot be dismissed, so the user cannot hide a generation that is still
        // running.
        if (_actionState.value?.kind == ActionStateKind.Loading) return
        retryAction = null
        _retryAvailable.value = false
        _actionState.value = null
    }

    /**
     * The block must return the id of the saved course, which is then selected. The retry is
     * stored up front, but the retry button stays hidden until a failure shows it again.
     */
    private fun runGeneration(loadingMessage: String, retry: () -> Unit, block: suspend (AuthSessionSnapshot) -> String) {
        if (generationJob?.isActive == true) return
        retryAction = retry
        _retryAvailable.value = false
        // UNDISPATCHED starts the body in the caller's frame, so generationJob is already assigned
        // and marked active before control returns.
        generationJob = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val session = tokenStore.currentSession()
                // The sign-in check runs before the Loading banner is set, so a missing token goes
                // straight to an error with a retry and never shows Loading.
                if (session.accessToken.isNullOrBlank()) error("Войдите в аккаунт")
                _actionState.value = ActionStatePresentation(
                    kind = ActionStateKind.Loading,
                    title = "Собираю курс",
                    message = "$loadingMessage · создаю карточки и тест",
                )
                // The session read above is passed on as expectedSession when the course is
                // inserted.
                val courseId: String = block(session)
                retryAction = null
                _retryAvailable.value = false
                _actionState.value = ActionStatePresentation(
                    kind = ActionStateKind.Success,
                    title = "Курс готов",
                    message = "Можно начинать повторение",
                )
                // The new course is selected only after the success banner is set, which switches
                // selectedCourseState to the new id.
                selectCourse(courseId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                showError(error.readableError(), retry)
            }
        }
    }

    private suspend fun saveGeneratedCourse(
        generated: GeneratedStudyCourse,
        sourceName: String,
        sourceMimeType: String,
        expectedSession: AuthSessionSnapshot,
    ): String = studyRepository.insertCourseGraph(
        draft = generated.toStudyCourseDraft(sourceName = sourceName, sourceMimeType = sourceMimeType),
        expectedSession = expectedSession,
    )

    /**
     * Passing no retry clears any earlier one, so a failure without a retry also hides the retry
     * button.
     */
    private fun showError(message: String, retry: (() -> Unit)? = null) {
        retryAction = retry
        _retryAvailable.value = retry != null
        _actionState.value = ActionStatePresentation(
            kind = if (message.isOfflineLike()) ActionStateKind.Offline else ActionStateKind.Error,
            title = if (message.isOfflineLike()) "Нет связи" else "Не получилось",
            message = message,
        )
    }

    /**
     * The percent is truncated and then clamped, for example 0.456 gives 45 and 1.2 gives 100.
     */
    private fun StudyCourse.toUi(): TrainerCourseUi = TrainerCourseUi(
        id = id,
        title = title,
        summary = description,
        sourceName = sourceName,
        cardCount = progress.totalCards,
        questionCount = progress.totalQuestions,
        dueCount = progress.dueCards,
        progress = progress.completionFraction,
        progressPercent = (progress.completionFraction * 100).toInt().coerceIn(0, 100),
    )

    private fun StudyCourseDetails.toUi(): TrainerCourseDetailUi = TrainerCourseDetailUi(
        course = course.toUi(),
        cards = cards.map { card ->
            TrainerCardUi(
                id = card.id,
                front = card.front,
                back = card.back,
                sourceLabel = card.source.label.ifBlank { "Фрагмент материала" },
                sourceQuote = card.source.quote,
                due = card.dueAt <= System.currentTimeMillis(),
            )
        },
        questions = questions.map { question ->
            TrainerQuestionUi(
                id = question.id,
                question = question.prompt,
                options = question.options,
                correctIndex = question.correctOptionIndex,
                explanation = question.explanation,
                sourceLabel = question.source.label.ifBlank { "Фрагмент материала" },
                sourceQuote = question.source.quote,
            )
        },
    )

    private companion object {
        // SavedStateHandle key that backs selectedCourseId.
        const val SELECTED_COURSE_KEY = "selected_learning_course"
        const val MAX_FEATURE_FILE_BYTES = 25L * 1024L * 1024L
    }
}
