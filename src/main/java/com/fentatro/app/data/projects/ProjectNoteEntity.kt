package com.fentatro.app.data.projects

/**
 * pinned defaults to false; both source ids may stay null.
 */
data class ProjectNoteEntity(
    val id: String,
    val projectId: String,
    val title: String,
    val body: String,
    val pinned: Boolean = false,
    val sourceSessionId: String? = null,
    val sourceMessageId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
