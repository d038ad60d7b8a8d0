package com.fentatro.app.data.projects

/**
 * source defaults to "device"; createdAt has no default and must always be supplied.
 */
data class ProjectFileEntity(
    val id: String,
    val projectId: String,
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentUri: String,
    val source: String = "device",
    val createdAt: Long,
)
