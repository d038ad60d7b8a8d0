package com.fentatro.app.data.chat.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.fentatro.app.domain.models.ChatSession

/**
 * The composite index serves queries that filter by projectId and order by updatedAt; the single
 * index serves ordering across all sessions.
 */
@Entity(
    tableName = "sessions",
    indices = [
        Index("updatedAt"),
        Index("projectId", "updatedAt"),
    ],
)
data class ChatSessionEntity(
    @PrimaryKey val id: String,
    val title: String,
    val lastMessage: String,
    val updatedAt: Long,
    /** Whether the session is pinned. */
    val pinned: Boolean = false,
    /** Project this session belongs to; null = no project. */
    @ColumnInfo(name = "projectId") val projectId: String? = null,
    /** Parent session id when this session is a branch; null for root sessions. */
    @ColumnInfo(name = "parentSessionId") val parentSessionId: String? = null,
    /** Message id from the parent session where this branch forked. */
    @ColumnInfo(name = "branchedFromMessageId") val branchedFromMessageId: String? = null,
    /** Serialized branch context still pending for this session; null when none. */
    @ColumnInfo(name = "pendingBranchContext") val pendingBranchContext: String? = null,
    /** Serialized per-conversation agent context; null when absent. */
    @ColumnInfo(name = "agentContextJson") val agentContextJson: String? = null,
) {
    /**
     * Copies every column one to one, including the nullable branch and context fields, so a null
     * here stays null in the domain model.
     */
    fun toDomain(): ChatSession = ChatSession(
        id = id,
        title = title,
        lastMessage = lastMessage,
        updatedAt = updatedAt,
        pinned = pinned,
        projectId = projectId,
        parentSessionId = parentSessionId,
        branchedFromMessageId = branchedFromMessageId,
        pendingBranchContext = pendingBranchContext,
        agentContextJson = agentContextJson,
    )
}
