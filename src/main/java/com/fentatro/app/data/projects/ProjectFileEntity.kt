/*
 * Room entity for one row of the project_files table, linked to its project by projectId; source
 * is "device" when not given.
 */
package com.fentatro.app.data.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "project_files")
data class ProjectFileEntity(
    @PrimaryKey val id: String,
    val projectId: String,
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentUri: String,
    val source: String = "device",
    val createdAt: Long,
)
