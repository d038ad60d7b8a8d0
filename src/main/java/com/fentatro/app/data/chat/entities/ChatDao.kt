/*
 * Room data-access interface for the sessions and messages tables. Flow queries re-emit whenever
 * Room sees a read table change, and suspend queries read once. REPLACE inserts act as upserts
 * keyed on the primary key. Sessions list pinned first, then newest updatedAt, and messages run in
 * createdAt order. The @Transaction default methods chain single-statement queries, so a
 * clear-and-refill or a cascading session delete commits or rolls back as a whole.
 */
package com.fentatro.app.data.chat.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Query("SELECT * FROM sessions ORDER BY pinned DESC, updatedAt DESC")
    fun observeSessions(): Flow<List<ChatSessionEntity>>

    /**
     * Emits null while no session has this id, and again if the row is deleted later.
     */
    @Query("SELECT * FROM sessions WHERE id = :sessionId LIMIT 1")
    fun observeSession(sessionId: String): Flow<ChatSessionEntity?>

    @Query("SELECT * FROM sessions ORDER BY pinned DESC, updatedAt DESC")
    suspend fun getSessions(): List<ChatSessionEntity>

    /**
     * LIMIT 1 with a nullable return gives null when the id is absent.
     */
    @Query("SELECT * FROM sessions WHERE id = :sessionId LIMIT 1")
    suspend fun getSession(sessionId: String): ChatSessionEntity?

    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY createdAt ASC")
    fun observeMessages(sessionId: String?): Flow<List<ChatMessageEntity>>

    /**
     * Unlike observeMessages, this takes a non-null id; in SQL, sessionId = NULL never matches, so
     * a null id there yields only empty lists.
     */
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY createdAt ASC")
    suspend fun getMessages(sessionId: String): List<ChatMessageEntity>

    /**
     * User messages with an image; NULL and empty URLs alike count as none.
     */
    @Query("SELECT * FROM messages WHERE role = 'user' AND ((imageUrl IS NOT NULL AND imageUrl != '') OR imageUrls != '[]')")
    suspend fun getUploadedMediaMessages(): List<ChatMessageEntity>

    /**
     * Newest first across all sessions, only user and assistant roles, and at most limit rows
     * (default 600). id DESC gives a fixed order to messages with equal createdAt.
     */
    @Query(
        """
        SELECT * FROM messages
        WHERE role IN ('user', 'assistant')
        ORDER BY createdAt DESC, id DESC
        LIMIT :limit
        """
    )
    suspend fun getRecentMessagesForSearch(limit: Int = 600): List<ChatMessageEntity>

    /**
     * Returns null when the session has no user message. Unlike getFirstUserMessageIds, it orders
     * by raw createdAt with no numeric cast and no id tie-break.
     */
    @Query("SELECT id FROM messages WHERE sessionId = :sessionId AND role = 'user' ORDER BY createdAt ASC LIMIT 1")
    suspend fun getFirstUserMessageId(sessionId: String): String?

    @Query(
        """
        SELECT sessionId AS sessionId, id AS messageId
        FROM (
            SELECT
                sessionId,
                id,
                ROW_NUMBER() OVER (
                    PARTITION BY sessionId
                    ORDER BY
                        CASE WHEN CAST(createdAt AS REAL) > 0 THEN 0 ELSE 1 END,
                        CAST(createdAt AS REAL) ASC,
                        id ASC
                ) AS row_num
            FROM messages
            WHERE role = 'user' AND sessionId IN (:sessionIds)
        )
        WHERE row_num = 1
        """
    )
    /**
     * One row per session: the earliest user message by numeric createdAt. Values that do not
     * cast to a positive number sort after real timestamps, and id breaks ties. An empty list
     * matches nothing.
     */
    suspend fun getFirstUserMessageIds(sessionIds: List<String>): List<FirstUserMessageIdRow>

    @Query("SELECT * FROM messages WHERE id = :messageId LIMIT 1")
    suspend fun getMessage(messageId: String): ChatMessageEntity?

    @Query("SELECT DISTINCT sessionId FROM messages WHERE sessionId IS NOT NULL")
    suspend fun getMessageSessionIds(): List<String>

    /**
     * orphans holds each distinct non-null sessionId found in messages, and limit caps the number
     * of sessions returned, not messages. Both text subqueries skip blank content, so either
     * column is null when no message qualifies.
     */
    @Query(
        """
        SELECT orphans.sessionId AS sessionId,
            (SELECT substr(trim(`content`), 1, :textLimit) FROM messages
                WHERE messages.sessionId = orphans.sessionId AND role = 'user' AND trim(`content`) != ''
                ORDER BY createdAt ASC LIMIT 1) AS firstUserText,
            (SELECT substr(trim(`content`), 1, :textLimit) FROM messages
                WHERE messages.sessionId = orphans.sessionId AND trim(`content`) != ''
                ORDER BY createdAt DESC LIMIT 1) AS latestPreview,
            (SELECT MAX(createdAt) FROM messages WHERE messages.sessionId = orphans.sessionId) AS updatedAt
        FROM (SELECT DISTINCT sessionId FROM messages WHERE sessionId IS NOT NULL) AS orphans
        WHERE orphans.sessionId NOT IN (SELECT id FROM sessions)
        LIMIT :limit
        """
    )
    /**
     * Returns sessions that have messages but no sessions row, with their first user text and
     * latest text cut to textLimit characters, and the time of their newest message.
     */
    suspend fun getMissingSessionSummaries(limit: Int, textLimit: Int): List<MissingChatSessionSummary>

    /**
     * Room stores the Boolean pinned as 1 or 0, so pinned = 1 matches rows set true by
     * updateMessagePinned.
     */
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId AND pinned = 1 ORDER BY createdAt ASC")
    fun observePinnedMessages(sessionId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT id FROM messages WHERE sessionId = :sessionId AND pinned = 1 ORDER BY createdAt ASC")
    suspend fun getPinnedMessageIds(sessionId: String): List<String>

    /**
     * REPLACE deletes a row with a conflicting key and inserts the new one, so every column of an
     * existing session is overwritten, not merged.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSession(session: ChatSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(message: ChatMessageEntity)

    /**
     * Each row in the list is replaced the same way as in upsertMessage.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(messages: List<ChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSessions(sessions: List<ChatSessionEntity>)

    @Query("DELETE FROM sessions")
    suspend fun clearSessions()

    @Query("DELETE FROM messages")
    suspend fun clearMessages()

    /**
     * Clearing first drops sessions missing from the new list, and the transaction keeps readers
     * from seeing the empty table in between. Messages are untouched, so their sessions can become
     * orphans that getMissingSessionSummaries reports.
     */
    @Transaction
    suspend fun replaceSessions(sessions: List<ChatSessionEntity>) {
        clearSessions()
        upsertSessions(sessions)
    }

    /**
     * Deleting first removes messages absent from the new list; if the insert fails, the
     * transaction restores the old messages.
     */
    @Transaction
    suspend fun replaceMessages(sessionId: String, messages: List<ChatMessageEntity>) {
        deleteMessages(sessionId)
        upsertMessages(messages)
    }

    @Query("DELETE FROM messages WHERE sessionId = :sessionId")
    suspend fun deleteMessages(sessionId: String)

    @Query(
        """
        UPDATE sessions
        SET parentSessionId = NULL
        WHERE parentSessionId = :sessionId
        """
    )
    /**
     * Only direct children lose their parent link; their own children stay attached to them.
     */
    suspend fun detachDirectChildSessions(sessionId: String)

    /**
     * An empty list matches no rows, so nothing is deleted.
     */
    @Query("DELETE FROM messages WHERE id IN (:messageIds)")
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    @Query(
        """
        DELETE FROM messages
        WHERE role = 'assistant'
        AND trim(content) = ''
        AND id NOT IN (:protectedMessageIds)
        """
    )
    /**
     * Applies to every session. Content that is NULL is kept, because trim(NULL) = '' is not true
     * in SQL.
     */
    suspend fun deleteBlankAssistantMessagesExcept(protectedMessageIds: List<String>)

    @Query(
        """
        DELETE FROM messages
        WHERE role = 'assistant'
        AND trim(content) = ''
        """
    )
    /**
     * Same filter as deleteBlankAssistantMessagesExcept, with no ids spared.
     */
    suspend fun deleteBlankAssistantMessages()

    @Query("UPDATE messages SET pinned = :pinned WHERE id = :messageId")
    suspend fun updateMessagePinned(messageId: String, pinned: Boolean)

    /**
     * Unpins every message of the session in one statement.
     */
    @Query("UPDATE messages SET pinned = 0 WHERE sessionId = :sessionId")
    suspend fun clearPinnedMessages(sessionId: String)

    @Query("UPDATE sessions SET pendingBranchContext = NULL WHERE id = :sessionId")
    suspend fun clearPendingBranchContext(sessionId: String)

    @Query("UPDATE sessions SET pinned = :pinned WHERE id = :sessionId")
    suspend fun updateSessionPinned(sessionId: String, pinned: Boolean)

    @Query("UPDATE sessions SET title = :title WHERE id = :sessionId")
    suspend fun updateSessionTitle(sessionId: String, title: String)

    /**
     * Removes only the sessions row; deleteSessionWithMessages also clears its messages and child
     * links.
     */
    @Query("DELETE FROM sessions WHERE id = :sessionId")
    suspend fun deleteSession(sessionId: String)

    /**
     * Children are detached first, so no session keeps a parentSessionId pointing at the removed
     * id. Then the messages go, then the row, and a failure in any step rolls back all three.
     */
    @Transaction
    suspend fun deleteSessionWithMessages(sessionId: String) {
        detachDirectChildSessions(sessionId)
        deleteMessages(sessionId)
        deleteSession(sessionId)
    }
}
