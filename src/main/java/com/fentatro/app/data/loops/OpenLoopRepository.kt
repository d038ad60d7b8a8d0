package com.fentatro.app.data.loops

import com.fentatro.app.data.chat.entities.OpenLoopDao
import com.fentatro.app.data.chat.entities.OpenLoopEntity
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow

/**
 * Facade over [OpenLoopDao] with lifecycle helpers:
 *  - [observeActive] / [observeAll] for observing loops
 *  - [listForBrief] for the daily-brief section
 *  - [markDone] / [dismiss] / [snooze] for the user's state transitions
 *  - [reopenExpiredSnoozed] for reopening snoozed loops whose time has passed
 */
@Singleton
class OpenLoopRepository @Inject constructor(
    private val dao: OpenLoopDao,
) {
    fun observeActive(): Flow<List<OpenLoopEntity>> = dao.observeActive()

    /** Every loop, regardless of state. */
    fun observeAll(): Flow<List<OpenLoopEntity>> = dao.observeAll()

    /**
     * Inserts a new open loop with current timestamp.
     *
     * **Dedupe**: returns null without inserting when the trimmed text is empty
     * or when the DAO reports a similar open loop already exists.
     */
    suspend fun add(text: String, category: String, sessionId: String, messageId: String): Long? {
        // Trimming before the similarity check stops padded and unpadded copies of one text from
        // both being added.
        val clean = text.trim()
        if (clean.isEmpty()) return null
        if (dao.similarOpenCount(clean) > 0) return null
        return dao.insert(
            OpenLoopEntity(
                text = clean,
                category = category,
                sourceSessionId = sessionId,
                sourceMessageId = messageId,
                status = OpenLoopStatus.OPEN,
                createdAt = Instant.now().toString(),
            ),
        )
    }

    suspend fun markDone(id: Long) {
        dao.setStatus(id, OpenLoopStatus.DONE, Instant.now().toString())
    }

    suspend fun dismiss(id: Long) {
        // Unlike markDone, no completion time is recorded.
        dao.setStatus(id, OpenLoopStatus.DISMISSED, null)
    }

    suspend fun snooze(id: Long, days: Long) {
        // Days are added as fixed 24-hour periods on the UTC instant, passed on as an ISO-8601
        // string.
        val until = Instant.now().plus(days, ChronoUnit.DAYS).toString()
        dao.snooze(id, until)
    }

    suspend fun reopenExpiredSnoozed() {
        dao.reopenExpiredSnoozed(Instant.now().toString())
    }

    /**
     * Returns the open loops at least [maxAgeForReminder] days old, sorted by
     * age descending (the oldest first), limited to [maxItems]. Loops aged
     * 14 days or more are flagged as "stale". Loops with an unparseable
     * creation time are skipped.
     */
    suspend fun listForBrief(
        maxAgeForReminder: Long = 1L,
        maxItems: Int = 3,
    ): List<BriefLoopRef> {
        val now = Instant.now()
        return dao.listOpen().mapNotNull { loop ->
            val created = try { Instant.parse(loop.createdAt) } catch (_: Throwable) { return@mapNotNull null }
            // DAYS.between counts whole 24-hour spans and drops the remainder, so a loop created
            // 47 hours ago is 1 day old; a future createdAt gives a negative age.
            val ageDays = ChronoUnit.DAYS.between(created, now)
            // With the default of 1, loops under a full day old, and any future-dated ones, never
            // reach the brief.
            if (ageDays < maxAgeForReminder) {
                null
            } else {
                BriefLoopRef(
                    id = loop.id,
                    text = loop.text,
                    ageDays = ageDays,
                    stale = ageDays >= 14,
                )
            }
        }.sortedByDescending { it.ageDays }.take(maxItems)
    }
}
