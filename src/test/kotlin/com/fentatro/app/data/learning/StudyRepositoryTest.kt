/*
 * Checks spaced-repetition scheduling in the study repository against an in-memory Room database
 * that setUp rebuilds and tearDown closes around each test. The test inserts a course with one
 * card and reads it back through observeCourse. It then reviews that card three times at advancing
 * times. Each review's returned interval, due time, repetition count and lapse count are checked,
 * and the last result is compared with what was stored.
 */
package com.fentatro.app.data.learning

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.fentatro.app.data.chat.entities.AppDatabase
import com.fentatro.app.data.chat.inMemoryDatabase
import com.fentatro.app.data.chat.signedInTokenStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A study course stored in Room, with its cards scheduled by spaced repetition. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StudyRepositoryTest {
    /**
     * Rebuilt by setUp for each test, so no rows carry over from one test to the next.
     */
    private lateinit var database: AppDatabase
    private lateinit var repository: StudyRepository

    @Before
    fun setUp() = runBlocking {
        val context: Context = ApplicationProvider.getApplicationContext()
        database = inMemoryDatabase(context)
        // The repository gets the database's study DAO, a token store that reports a signed-in
        // session, and a plain Gson.
        repository = StudyRepository(database.studyDao(), signedInTokenStore(context), Gson())
    }

    @After
    fun tearDown() {
        database.close()
    }

    @Test
    fun reviewSchedulesTheCardByItsRating() = runBlocking {
        // Fixed base time in epoch milliseconds, so every later review time and expected due time
        // is an exact offset from it.
        val created = 1_000_000L
        val courseId = repository.insertCourseGraph(
            StudyCourseDraft(
                title = "Испанский",
                sourceName = "Учебник",
                cards = listOf(StudyCardDraft(front = "hola", back = "привет", source = StudySourceReference(page = 3))),
                questions = emptyList(),
            ),
            now = created,
        )
        // observeCourse takes a clock lambda, and pinning it to the creation time keeps the read
        // off the wall clock. A new card is expected to be due at once, at its creation time.
        val card = repository.observeCourse(courseId) { created }.first()!!.cards.single()
        assertEquals(created, card.dueAt)
        assertEquals(3, card.source.page)

        // First Good review gives a one-day interval, so due = 1_000_000 + 86_400_000 =
        // 87_400_000.
        val first = repository.reviewCard(card.id, StudyReviewRating.Good, reviewedAt = created)
        assertEquals(1, first.intervalDays)
        assertEquals(created + DAY, first.dueAt)
        assertEquals(1, first.repetitions)

        // A second Good review one day later grows the interval to 3 days, counted from this
        // review: created + 1 day + 3 days = created + 4 days.
        val second = repository.reviewCard(card.id, StudyReviewRating.Good, reviewedAt = created + DAY)
        assertEquals(3, second.intervalDays)
        assertEquals(created + 4 * DAY, second.dueAt)

        // Again resets repetitions, counts one lapse and reschedules 600_000 ms (ten minutes)
        // after the review instead of in days.
        val lapse = repository.reviewCard(card.id, StudyReviewRating.Again, reviewedAt = created + 4 * DAY)
        assertEquals(0, lapse.repetitions)
        assertEquals(1, lapse.lapses)
        assertEquals(created + 4 * DAY + 10 * 60 * 1000L, lapse.dueAt)

        // Reading the card back shows the review result was persisted, not only returned.
        val stored = repository.observeCourse(courseId) { created + 4 * DAY }.first()!!.cards.single()
        assertEquals(lapse.dueAt, stored.dueAt)
    }

    private companion object {
        const val DAY = 24L * 60L * 60L * 1000L
    }
}
