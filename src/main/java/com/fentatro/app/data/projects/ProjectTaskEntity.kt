/*
 * Room entity for the project_tasks table: one row per task, keyed by a string id and linked to a
 * project by projectId.
 */
package com.fentatro.app.data.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Status defaults to "open" and priority to 0; createdAt and updatedAt have no default and must be
 * supplied.
 */
@Entity(tableName = "project_tasks")
data class ProjectTaskEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val title: String,
    val description: String = "",
    val status: String = "open",
    val dueAt: Long? = null,
    val priority: Int = 0,
    val sourceSessionId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
)
