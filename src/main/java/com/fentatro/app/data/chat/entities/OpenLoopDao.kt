package com.fentatro.app.data.chat.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface OpenLoopDao {

    /**
     * Open + snoozed loops, open before snoozed, then openedAt ASC.
     */
    @Query(
        """
        SELECT * FROM open_loops
        WHERE status IN ('open', 'snoozed')
        ORDER BY CASE status WHEN 'open' THEN 0 ELSE 1 END ASC, openedAt ASC
        """,
    )
    fun observeActive(): Flow<List<OpenLoopEntity>>

    /**
     * Every status; statuses other than open and snoozed sort last, each group by openedAt.
     */
    @Query(
        """
        SELECT * FROM open_loops
        ORDER BY 
            CASE status 
                WHEN 'open' THEN 0 
                WHEN 'snoozed' THEN 1 
                ELSE 2 
            END ASC,
            openedAt ASC
        """,
    )
    fun observeAll(): Flow<List<OpenLoopEntity>>

    /**
     * Open-only loops. Snoozed loops are excluded here.
     */
    @Query("SELECT * FROM open_loops WHERE status = 'open' ORDER BY openedAt ASC")
    suspend fun listOpen(): List<OpenLoopEntity>

    /**
     * Promote any snoozed loops whose snoozeUntilIso is in the past (or
     * right now) back to 'open'.
     *
     * String comparison works for ISO-8601 with consistent UTC / offset.
     */
    @Query("""
        UPDATE open_loops SET status = 'open', snoozeUntilIso = NULL
        WHERE status = 'snoozed' AND snoozeUntilIso <= :now
    """)
    /**
     * Returns how many loops were reopened.
     */
    suspend fun reopenExpiredSnoozed(now: String): Int

    /**
     * Case-insensitive substring count over open loops only; SQLite lower() folds ASCII letters
     * only.
     */
    @Query(
        "SELECT COUNT(*) FROM open_loops WHERE status = 'open' AND lower(summary) LIKE '%' || lower(:text) || '%'",
    )
    suspend fun similarOpenCount(text: String): Int

    /**
     * Omitting completedAt writes NULL, clearing any earlier completion time.
     */
    @Query(
        "UPDATE open_loops SET status = :status, completedAtIso = :completedAt WHERE id = :id",
    )
    suspend fun setStatus(id: Long, status: String, completedAt: String? = null)

    /**
     * until is compared as a string with now in reopenExpiredSnoozed, so both must use the same
     * ISO-8601 form.
     */
    @Query(
        "UPDATE open_loops SET status = 'snoozed', snoozeUntilIso = :until WHERE id = :id",
    )
    suspend fun snooze(id: Long, until: String)

    /**
     * REPLACE makes an insert with an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(loop: OpenLoopEntity): Long

    @Update
    suspend fun update(loop: OpenLoopEntity)
}
