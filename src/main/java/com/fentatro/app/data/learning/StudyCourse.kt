/*
 * Course with its source metadata and a progress value; it holds no cards, and sourceUri may be
 * null.
 */
package com.fentatro.app.data.learning

data class StudyCourse(
    val id: String,
    val title: String,
    val description: String,
    val sourceName: String,
    val sourceMimeType: String,
    val sourceUri: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val progress: StudyProgress,
)
