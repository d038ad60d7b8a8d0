/*
 * Room table row for a study course, tied to an account hash and carrying the source file's name,
 * MIME type, optional URI and timestamps.
 */
package com.fentatro.app.data.learning

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index on accountHash and then updatedAt lets one account's rows be filtered and
 * ordered by update time.
 */
@Entity(
    tableName = "study_courses",
    indices = [Index("accountHash", "updatedAt")],
)
data class StudyCourseEntity(
    @PrimaryKey val id: String,
    val accountHash: String,
    val title: String,
    val description: String = "",
    val sourceName: String,
    val sourceMimeType: String = "application/octet-stream",
    val sourceUri: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
