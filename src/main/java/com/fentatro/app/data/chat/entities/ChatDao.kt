package com.fentatro.app.data.chat.entities

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatDao {
    @Query("SELECT * FROM chat_sessions ORDER BY is_pinned DESC, updated_at DESC")
    fun observeSessions(): Flow<List<ChatSessionEntity>>

    @Query("SELECT * FROM chat_sessions WHERE id = :sessionId LIMIT 1")
    fun observeSession(sessionId: String): Flow<ChatSessionEntity?>

    @Query("SELECT * FROM chat_sessions ORDER BY is_pinned DESC, updated_at DESC")
    suspend fun getSessions(): List<ChatSessionEntity>

    @Query("SELECT * FROM chat_sessions WHERE id = :sessionId LIMIT 1")
    suspend fun getSession(sessionId: String): ChatSessionEntity?

    @Query("SELECT * FROM chat_messages WHERE session_id = :sessionId ORDER BY created_at ASC")
    fun observeMessages(sessionId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT * FROM chat_messages WHERE session_id = :sessionId ORDER BY created_at ASC")
    suspend fun getMessages(sessionId: String): List<ChatMessageEntity>

    /**
     * Excludes NULL and empty remote URIs alike.
     */
    @Query("SELECT * FROM chat_messages WHERE media_remote_uri IS NOT NULL AND media_remote_uri != ''")
    suspend fun getUploadedMediaMessages(): List<ChatMessageEntity>

    @Query(
        """
        SELECT * FROM chat_messages
        WHERE role IN ('user', 'assistant')
        ORDER BY created_at DESC, id DESC
        LIMIT :limit
        """
    )
    /**
     * Newest first across all sessions, with id as tie-break when timestamps match. System and
     * other roles are excluded.
     */
    suspend fun getRecentMessagesForSearch(limit: Int = 600): List<ChatMessageEntity>

    @Query("SELECT id FROM chat_messages WHERE session_id = :sessionId AND role = 'user' ORDER BY created_at ASC LIMIT 1")
    suspend fun getFirstUserMessageId(sessionId: String): String?

    @Query(
        """
        SELECT session_id AS sessionId, id AS messageId
        FROM (
            SELECT
                session_id,
                id,
                ROW_NUMBER() OVER (
                    PARTITION BY session_id
                    ORDER BY
                        CASE WHEN CAST(created_at AS REAL) > 0 THEN 0 ELSE 1 END,
                        CAST(created_at AS REAL) ASC,
                        id ASC
                ) AS row_num
            FROM chat_messages
            WHERE role = 'user' AND session_id IN (:sessionIds)
        )
        WHERE row_num = 1
        """
    )
    /**
     * One row per session: the earliest user message by numeric created_at. Values that do not
     * cast to a positive number sort after real timestamps, and id breaks ties. An empty list
     * matches nothing.
     */
    suspend fun getFirstUserMessageIds(sessionIds: List<String>): List<FirstUserMessageIdRow>

    @Query("SELECT * FROM chat_messages WHERE id = :messageId LIMIT 1")
    suspend fun getMessage(messageId: String): ChatMessageEntity?

    @Query("SELECT DISTINCT session_id FROM chat_messages")
    suspend fun getMessageSessionIds(): List<String>

    @Query(
        """
        SELECT messages.session_id AS sessionId,
            EXISTS(SELECT 1 FROM chat_messages WHERE chat_messages.session_id = messages.session_id LIMIT 1) AS hasAnyMessage,
            EXISTS(SELECT 1 FROM chat_messages WHERE chat_messages.session_id = messages.session_id AND substr(trim(`content`), 1, :textLimit) != '' LIMIT 1) AS hasTextAnchor,
            EXISTS(SELECT 1 FROM chat_messages WHERE chat_messages.session_id = messages.session_id AND (media_uri != '' OR media_remote_uri != '') LIMIT 1) AS hasMediaAnchor
        FROM (SELECT DISTINCT session_id FROM chat_messages) AS messages
        WHERE session_id NOT IN (SELECT id FROM chat_sessions)
        LIMIT :limit
        """
    )
    /**
     * Returns sessions that have messages but no chat_sessions row. hasTextAnchor needs non-blank
     * trimmed content, and a textLimit of 0 makes it always false. NULL media columns do not count
     * as an anchor.
     */
    suspend fun getMissingSessionSummaries(limit: Int, textLimit: Int): List<MissingChatSessionSummary>

    /**
     * SQLite sorts NULL pinned_order first in ascending order.
     */
    @Query("SELECT * FROM chat_messages WHERE session_id = :sessionId AND is_pinned = 1 ORDER BY pinned_order ASC, created_at ASC")
    fun observePinnedMessages(sessionId: String): Flow<List<ChatMessageEntity>>

    @Query("SELECT id FROM chat_messages WHERE session_id = :sessionId AND is_pinned = 1 ORDER BY pinned_order ASC, created_at ASC")
    suspend fun getPinnedMessageIds(sessionId: String): List<String>

    /**
     * REPLACE deletes the conflicting row and inserts the new one, so every column takes the
     * entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSession(session: ChatSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessage(message: ChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMessages(messages: List<ChatMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSessions(sessions: List<ChatSessionEntity>)

    @Query("DELETE FROM chat_sessions")
    suspend fun clearSessions()

    @Query("DELETE FROM chat_messages")
    suspend fun clearMessages()

    /**
     * Clear and insert run in one transaction, so observers never see the table empty in between.
     */
    @Transaction
    suspend fun replaceSessions(sessions: List<ChatSessionEntity>) {
        clearSessions()
        upsertSessions(sessions)
    }

    /**
     * Only rows of sessionId are deleted first. Rows in messages from other sessions are still
     * upserted.
     */
    @Transaction
    suspend fun replaceMessages(sessionId: String, messages: List<ChatMessageEntity>) {
        deleteMessages(sessionId)
        upsertMessages(messages)
    }

    @Query("DELETE FROM chat_messages WHERE session_id = :sessionId")
    suspend fun deleteMessages(sessionId: String)

    @Query(
        """
        UPDATE chat_sessions
        SET source_session_id = NULL
        WHERE source_session_id = :sessionId
        """
    )
    suspend fun detachDirectChildSessions(sessionId: String)

    @Query("DELETE FROM chat_messages WHERE id IN (:messageIds)")
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    @Query(
        """
        DELETE FROM chat_messages
        WHERE role = 'assistant'
        AND trim(content) = ''
        AND id NOT IN (:protectedMessageIds)
        """
    )
    /**
     * With an empty protectedMessageIds, NOT IN () holds for every row, so every blank assistant
     * message is deleted. NULL content is never matched.
     */
    suspend fun deleteBlankAssistantMessagesExcept(protectedMessageIds: List<String>)

    @Query(
        """
        DELETE FROM chat_messages
        WHERE role = 'assistant'
        AND trim(content) = ''
        """
    )
    suspend fun deleteBlankAssistantMessages()

    /**
     * pinned_order is left as is. clearPinnedMessages resets both columns.
     */
    @Query("UPDATE chat_messages SET is_pinned = :pinned WHERE id = :messageId")
    suspend fun updateMessagePinned(messageId: String, pinned: Boolean)

    @Query("UPDATE chat_messages SET is_pinned = 0, pinned_order = NULL WHERE session_id = :sessionId")
    suspend fun clearPinnedMessages(sessionId: String)

    @Query("UPDATE chat_sessions SET pending_branch_context = NULL WHERE id = :sessionId")
    suspend fun clearPendingBranchContext(sessionId: String)

    @Query("UPDATE chat_sessions SET is_pinned = :pinned WHERE id = :sessionId")
    suspend fun updateSessionPinned(sessionId: String, pinned: Boolean)

    @Query("UPDATE chat_sessions SET title = :title WHERE id = :sessionId")
    suspend fun updateSessionTitle(sessionId: String, title: String)

    @Query("DELETE FROM chat_sessions WHERE id = :sessionId")
    suspend fun deleteSession(sessionId: String)

    /**
     * Child sessions are detached first so they survive without pointing at the removed id. The
     * transaction makes all three steps apply together.
     */
    @Transaction
    suspend fun deleteSessionWithMessages(sessionId: String) {
        detachDirectChildSessions(sessionId)
        deleteMessages(sessionId)
        deleteSession(sessionId)
    }
}
