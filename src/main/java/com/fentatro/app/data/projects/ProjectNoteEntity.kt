/*
 * Room entity for one row of the project_notes table, linked to a project by projectId; new notes
 * are unpinned and both source ids are null unless given.
 */
package com.fentatro.app.data.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "project_notes")
data class ProjectNoteEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val title: String,
    val body: String,
    val pinned: Boolean = false,
    val sourceSessionId: String? = null,
    val sourceMessageId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
