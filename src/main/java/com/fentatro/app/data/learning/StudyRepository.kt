/*
 * StudyRepository keeps study courses with their cards and quiz questions, scoped to the signed-in
 * account through hashed account aliases. Reads turn the token store's access token and aliases
 * into a set of hashes, subscribe to the DAO's course graphs for that set, and combine them with a
 * clock flow to build domain models with progress. Writes first resolve the active account, then
 * build entities that share one clamped timestamp. They run the DAO call inside
 * tokenStore.withMatchingActiveSession, so if the session changes between lookup and write, the
 * result is null and an error is raised.
 */
package com.fentatro.app.data.learning

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

@Singleton
class StudyRepository @Inject constructor(
    internal val dao: StudyDao,
    private val tokenStore: TokenStore,
    private val gson: Gson
) {
    /**
     * Emits an empty list when signed out. distinctUntilChanged stops re-subscription when the
     * token store re-emits the same hash set. flatMapLatest drops the previous DAO subscription
     * whenever the set does change.
     */
    fun observeCourses(now: () -> Long = System::currentTimeMillis): Flow<List<StudyCourse>> {
        return getActiveAccountHashes().distinctUntilChanged().flatMapLatest { accountHashes ->
            if (accountHashes.isNullOrEmpty()) {
                flowOf(emptyList())
            } else {
                // The due count in progress depends on the clock, so summaries are rebuilt
                // whenever either the DAO graphs or the clock flow emits.
                combine(dao.observeCourseGraphs(accountHashes), studyMinuteClock(now)) { graphs, clock ->
                    graphs.map { graph -> graph.toDetails(clock).course }
                }
            }
        }
    }

    /**
     * Emits null both when signed out and when the DAO returns no graph for this id among the
     * account's hashes.
     */
    fun observeCourse(courseId: String, now: () -> Long = System::currentTimeMillis): Flow<StudyCourseDetails?> {
        return getActiveAccountHashes().distinctUntilChanged().flatMapLatest { accountHashes ->
            if (accountHashes.isNullOrEmpty()) {
                flowOf(null)
            } else {
                combine(dao.observeCourseGraph(courseId, accountHashes), studyMinuteClock(now)) { graph, clock ->
                    graph?.toDetails(clock)
                }
            }
        }
    }

    /**
     * Plain insert path: with no origin key there are no candidates, so the course always gets a
     * fresh random UUID.
     */
    suspend fun insertCourseGraph(
        draft: StudyCourseDraft,
        now: Long = System.currentTimeMillis(),
        expectedSession: AuthSessionSnapshot? = null
    ): String {
        return storeCourseGraph(draft = draft, now = now, expectedSession = expectedSession, stableOriginKey = null)
    }

    suspend fun ensureChatCourseGraph(
        draft: StudyCourseDraft,
        stableOriginKey: String,
        now: Long = System.currentTimeMillis(),
        expectedSession: AuthSessionSnapshot? = null
    ): String {
        // The key is trimmed before use, so " abc " and "abc" map to the same course. A key that
        // is empty after trimming throws IllegalStateException before any account or database
        // access.
        val normalizedOriginKey = stableOriginKey.trim().takeIf { it.isNotEmpty() }
            ?: error("Не удалось определить курс из сообщения")
        return storeCourseGraph(
            draft = draft,
            now = now,
            expectedSession = expectedSession,
            stableOriginKey = normalizedOriginKey
        )
    }

    private suspend fun storeCourseGraph(
        draft: StudyCourseDraft,
        now: Long,
        expectedSession: AuthSessionSnapshot?,
        stableOriginKey: String?
    ): String {
        // The draft is checked before the session is looked up or any entity is built.
        validateDraft(draft)
        val activeAccount = activeAccount(expectedSession)
        // Only the chat path looks up existing course ids for this origin key across the account's
        // hashes. Otherwise the list is empty.
        val replacementCandidateIds = stableOriginKey?.let { originKey ->
            studyChatCourseCandidateIds(
                primaryAccountHash = activeAccount.primaryAccountHash,
                accountHashes = activeAccount.accountHashes,
                stableOriginKey = originKey
            )
        }.orEmpty()
        // Reusing the first candidate keeps an existing chat course's id. With no candidates a new
        // UUID is generated.
        val id = replacementCandidateIds.firstOrNull() ?: UUID.randomUUID().toString()
        // A negative clock value such as -5 becomes 0. The course, cards and questions all share
        // this one timestamp.
        val timestamp = now.coerceAtLeast(0L)
        // The course row records only the primary account hash, while reads and ownership checks
        // accept any hash in the account's set.
        val course = StudyCourseEntity(
            id = id,
            accountHash = activeAccount.primaryAccountHash,
            title = draft.title.trim(),
            description = draft.description.trim(),
            sourceName = draft.sourceName.trim(),
            sourceMimeType = draft.sourceMimeType.trim().ifEmpty { "application/octet-stream" },
            sourceUri = draft.sourceUri?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = timestamp,
            updatedAt = timestamp
        )
        // Each card is due at creation time, so new cards count as due at once. Page numbers of
        // zero or below are stored as null.
        val cards = draft.cards.map { card ->
            StudyCardEntity(
                id = UUID.randomUUID().toString(),
                courseId = id,
                front = card.front.trim(),
                back = card.back.trim(),
                sourcePage = card.source.page?.takeIf { page -> page > 0 },
                sourceLabel = card.source.label.trim(),
                sourceQuote = card.source.quote.trim(),
                dueAt = timestamp,
                createdAt = timestamp,
                updatedAt = timestamp
            )
        }
        // Options are trimmed and stored as a JSON array string, which decodeOptions reads back.
        val questions = draft.questions.map { question ->
            StudyQuestionEntity(
                id = UUID.randomUUID().toString(),
                courseId = id,
                prompt = question.prompt.trim(),
                optionsJson = gson.toJson(question.options.map(String::trim)),
                correctOptionIndex = question.correctOptionIndex,
                explanation = question.explanation.trim(),
                sourcePage = question.source.page?.takeIf { page -> page > 0 },
                sourceLabel = question.source.label.trim(),
                sourceQuote = question.source.quote.trim(),
                createdAt = timestamp,
                updatedAt = timestamp
            )
        }
        // The block runs only while the session still matches the one resolved above. A null
        // result ends in the IllegalStateException below.
        val persistedId = tokenStore.withMatchingActiveSession(activeAccount.session) {
            if (stableOriginKey == null) {
                dao.insertCourseGraph(course, cards, questions)
                id
            } else {
                // On the chat path the returned id comes from the DAO, so it can differ from the
                // id built above.
                dao.insertCourseGraphIfAbsent(
                    course = course,
                    cards = cards,
                    questions = questions,
                    candidateIds = replacementCandidateIds,
                    accountHashes = activeAccount.accountHashes
                )
            }
        }
        return persistedId ?: error("Аккаунт изменился во время сохранения курса")
    }

    /**
     * Looks up the card among courses owned by any of the account's hashes, computes the next
     * spaced-repetition state from the stored one, and saves it. An unknown or foreign card id
     * throws IllegalArgumentException.
     */
    suspend fun reviewCard(
        cardId: String,
        rating: StudyReviewRating,
        reviewedAt: Long = System.currentTimeMillis()
    ): StudyCard {
        val activeAccount = activeAccount()
        return tokenStore.withMatchingActiveSession(activeAccount.session) {
            val entity = dao.getOwnedCard(cardId, activeAccount.accountHashes)
                ?: throw IllegalArgumentException("Card not found")
            val timestamp = reviewedAt.coerceAtLeast(0L)
            val next = scheduleStudyReview(
                previous = SpacedRepetitionState(
                    dueAt = entity.dueAt,
                    intervalDays = entity.intervalDays,
                    easeFactor = entity.easeFactor,
                    repetitions = entity.repetitions,
                    lapses = entity.lapses
                ),
                rating = rating,
                reviewedAt = timestamp
            )
            val updated = entity.copy(
                dueAt = next.dueAt,
                intervalDays = next.intervalDays,
                easeFactor = next.easeFactor,
                repetitions = next.repetitions,
                lapses = next.lapses,
                lastReviewedAt = timestamp,
                updatedAt = timestamp
            )
            // The same clamped timestamp is passed to the DAO alongside the updated card.
            dao.updateCardAndTouch(updated, timestamp)
            updated.toDomain()
        } ?: error("Аккаунт изменился во время повторения")
    }

    suspend fun answerQuestion(
        questionId: String,
        selectedIndex: Int,
        answeredAt: Long = System.currentTimeMillis()
    ): StudyQuestionAnswer {
        // Negative indexes are rejected before any session or database work. The upper bound needs
        // the stored options, so it is checked inside the block.
        if (selectedIndex < 0) throw IllegalArgumentException("Invalid answer")
        val activeAccount = activeAccount()
        return tokenStore.withMatchingActiveSession(activeAccount.session) {
            val entity = dao.getOwnedQuestion(questionId, activeAccount.accountHashes)
                ?: throw IllegalArgumentException("Question not found")
            // If the stored JSON cannot be decoded, options is empty and every index is rejected.
            // For example, with 3 options, index 3 fails.
            val options = decodeOptions(entity.optionsJson)
            if (selectedIndex < 0 || selectedIndex >= options.size) {
                throw IllegalArgumentException("Invalid answer")
            }
            val timestamp = answeredAt.coerceAtLeast(0L)
            // Correctness is judged against the stored correctOptionIndex, not against the options
            // list.
            val isCorrect = selectedIndex == entity.correctOptionIndex
            val attempts = saturatingCounterIncrement(entity.attempts)
            val correctAnswers = if (isCorrect) {
                saturatingCounterIncrement(entity.correctAnswers)
            } else {
                // A wrong answer leaves the correct count unchanged, except that a negative stored
                // value is raised to 0.
                entity.correctAnswers.coerceAtLeast(0)
            }
            val updated = entity.copy(
                attempts = attempts,
                correctAnswers = correctAnswers,
                lastSelectedIndex = selectedIndex,
                lastAnsweredAt = timestamp,
                updatedAt = timestamp
            )
            dao.updateQuestionAndTouch(updated, timestamp)
            StudyQuestionAnswer(
                questionId = entity.id,
                selectedIndex = selectedIndex,
                isCorrect = isCorrect,
                attempts = attempts,
                correctAnswers = correctAnswers
            )
        } ?: error("Аккаунт изменился во время ответа")
    }

    /**
     * Returns true only when exactly one row was deleted. A missing id or a course the account
     * does not own yields false.
     */
    suspend fun deleteCourse(courseId: String): Boolean {
        val activeAccount = activeAccount()
        return tokenStore.withMatchingActiveSession(activeAccount.session) {
            dao.deleteOwnedCourse(courseId, activeAccount.accountHashes) == 1
        } ?: error("Аккаунт изменился во время удаления курса")
    }

    /**
     * Unlike the other writes, this runs with no account resolution or session check.
     */
    suspend fun clearLocal() {
        dao.clearCourses()
    }

    /**
     * An explicit expectedSession takes precedence over the token store's current session. A blank
     * access token, aliases that no longer match the session, or an empty hash set all throw
     * IllegalStateException.
     */
    private suspend fun activeAccount(expectedSession: AuthSessionSnapshot? = null): ActiveStudyAccount {
        val session = expectedSession ?: tokenStore.currentSession()
        check(!session.accessToken.isNullOrBlank()) { "Войдите в аккаунт" }
        val aliases = tokenStore.currentStableAccountAliasesIfSessionMatches(session)
            ?: error("Войдите в аккаунт")
        return ActiveStudyAccount(
            session = session,
            primaryAccountHash = studyAccountHash(aliases.primaryKey),
            accountHashes = aliases.allKeys.mapTo(linkedSetOf(), ::studyAccountHash)
        ).also { account ->
            check(account.accountHashes.isNotEmpty()) { "Войдите в аккаунт" }
        }
    }

    /**
     * combine re-evaluates whenever the token or the aliases emit. It yields null while either is
     * missing or blank, and otherwise the hashed alias set.
     */
    private fun getActiveAccountHashes(): Flow<Set<String>?> {
        return combine(
            tokenStore.accessToken,
            tokenStore.stableAccountAliases
        ) { accessToken, aliases ->
            if (accessToken.isNullOrBlank() || aliases == null) {
                null
            } else {
                aliases.allKeys.mapTo(linkedSetOf(), ::studyAccountHash)
            }
        }
    }

    /**
     * Cards are ordered by due time, then creation time; questions by creation time. A card counts
     * as learned once repetitions > 0, and as due when dueAt <= now: with dueAt 1000 and now 1000
     * it is due. Quiz totals are summed across questions through saturatingCounterSum.
     */
    private fun StudyCourseGraph.toDetails(now: Long): StudyCourseDetails {
        val domainCards = cards.sortedWith(
            compareBy<StudyCardEntity> { it.dueAt }
                .thenBy { it.createdAt }
        ).map { it.toDomain() }
        val domainQuestions = questions.sortedBy(StudyQuestionEntity::createdAt)
            .map { it.toDomain() }
        val progress = StudyProgress(
            totalCards = cards.size,
            learnedCards = cards.count { it.repetitions > 0 },
            dueCards = cards.count { it.dueAt <= now },
            totalQuestions = questions.size,
            answeredQuestions = questions.count { it.attempts > 0 },
            correctAnswers = saturatingCounterSum(questions.map(StudyQuestionEntity::correctAnswers)),
            quizAttempts = saturatingCounterSum(questions.map(StudyQuestionEntity::attempts))
        )
        return StudyCourseDetails(
            course = StudyCourse(
                id = course.id,
                title = course.title,
                description = course.description,
                sourceName = course.sourceName,
                sourceMimeType = course.sourceMimeType,
                sourceUri = course.sourceUri,
                createdAt = course.createdAt,
                updatedAt = course.updatedAt,
                progress = progress
            ),
            cards = domainCards,
            questions = domainQuestions
        )
    }

    private fun StudyCardEntity.toDomain(): StudyCard {
        return StudyCard(
            id = id,
            courseId = courseId,
            front = front,
            back = back,
            source = StudySourceReference(sourcePage, sourceLabel, sourceQuote),
            dueAt = dueAt,
            intervalDays = intervalDays,
            easeFactor = easeFactor,
            repetitions = repetitions,
            lapses = lapses,
            lastReviewedAt = lastReviewedAt
        )
    }

    private fun StudyQuestionEntity.toDomain(): StudyQuestion {
        return StudyQuestion(
            id = id,
            courseId = courseId,
            prompt = prompt,
            options = decodeOptions(optionsJson),
            correctOptionIndex = correctOptionIndex,
            explanation = explanation,
            source = StudySourceReference(sourcePage, sourceLabel, sourceQuote),
            attempts = attempts,
            correctAnswers = correctAnswers,
            lastSelectedIndex = lastSelectedIndex,
            lastAnsweredAt = lastAnsweredAt
        )
    }

    /**
     * Malformed JSON or a JSON null gives an empty list instead of an exception, so one bad row
     * does not break mapping.
     */
    private fun decodeOptions(json: String): List<String> {
        return runCatching {
            gson.fromJson<List<String>>(json, OPTION_LIST_TYPE).orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps the resolved session so later writes can be guarded against a session change.
     */
    private data class ActiveStudyAccount(
        val session: AuthSessionSnapshot,
        val primaryAccountHash: String,
        val accountHashes: Set<String>
    )

    private companion object {
        /**
         * TypeToken keeps the List<String> element type that erasure would otherwise lose, so Gson
         * can decode the options array.
         */
        val OPTION_LIST_TYPE: Type = object : TypeToken<List<String>>() {}.type
    }
}
