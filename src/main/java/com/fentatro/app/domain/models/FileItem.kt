/*
 * Immutable file record; status defaults to "pending", and a computed description falls back
 * across three text fields.
 */
package com.fentatro.app.domain.models

/**
 * Example: a null description and a blank fact with non-blank text content make displayDescription
 * return the text content.
 */
data class FileItem(
    val id: String,
    val filename: String,
    val mimeType: String?,
    val sizeBytes: Long?,
    val textContent: String?,
    val createdAt: Long,
    val downloadUrl: String?,
    val description: String? = null,
    val fact: String? = null,
    val thumbnailUrl: String? = null,
    val status: String = "pending"
) {
    /** First non-blank of description, fact and text content. */
    val displayDescription: String?
        get() = listOf(description, fact, textContent).firstOrNull { !it.isNullOrBlank() }
}
