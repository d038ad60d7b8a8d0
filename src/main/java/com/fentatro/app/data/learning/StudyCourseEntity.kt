package com.fentatro.app.data.learning

/**
 * Only id, accountHash, title, sourceName and timestamps are required; unknown source types
 * default to generic binary.
 */
data class StudyCourseEntity(
    val id: String,
    val accountHash: String,
    val title: String,
    val description: String = "",
    val sourceName: String,
    val sourceMimeType: String = "application/octet-stream",
    val sourceUri: String? = null,
    val createdAt: Long,
    val updatedAt: Long
)
