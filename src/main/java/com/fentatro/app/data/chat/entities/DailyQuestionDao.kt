package com.fentatro.app.data.chat.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface DailyQuestionDao {

    /**
     * A key clash replaces the old row; the returned Long is the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(question: DailyQuestionEntity): Long

    @Query("SELECT COUNT(*) FROM daily_questions WHERE text = :text")
    suspend fun countByText(text: String): Int

    @Query("SELECT * FROM daily_questions WHERE answered = 0 AND skipped = 0 ORDER BY askedAt DESC LIMIT 1")
    suspend fun activePending(): DailyQuestionEntity?

    @Query("SELECT * FROM daily_questions WHERE askedAt > :sinceIso ORDER BY askedAt DESC LIMIT 1")
    suspend fun mostRecentSince(sinceIso: String): DailyQuestionEntity?

    @Query("SELECT * FROM daily_questions ORDER BY askedAt DESC LIMIT :limit")
    suspend fun listRecent(limit: Int = 30): List<DailyQuestionEntity>

    @Query("UPDATE daily_questions SET answered=1, answerText=:answer, savedFactId=:factId WHERE id=:id")
    suspend fun markAnswered(id: Long, answer: String, factId: String?)

    @Query("UPDATE daily_questions SET skipped=1 WHERE id=:id")
    suspend fun markSkipped(id: Long)

    /**
     * Yields 1 only if at least n rows exist and the newest n are all skipped, else 0; with n=3
     * and just two rows ever asked it gives 0.
     */
    @Query("SELECT COUNT(*) >= :n FROM " +
           "(SELECT skipped FROM daily_questions ORDER BY askedAt DESC LIMIT :n) " +
           "WHERE skipped=1")
    suspend fun consecutiveSkippedCount(n: Int = 3): Int
}
