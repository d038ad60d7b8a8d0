/*
 * Maps one row of the projects table; only id, name and the two timestamps must be given, and the
 * rest have defaults.
 */
package com.fentatro.app.data.projects

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "projects")
data class ProjectEntity(
    @PrimaryKey val id: String,
    val name: String,
    val description: String = "",
    val icon: String = "📁",
    val colorArgb: Long = 0xFFFF8A3D,
    val instructions: String = "",
    val instructionsEnabled: Boolean = true,
    val archived: Boolean = false,
    val pinned: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
)
