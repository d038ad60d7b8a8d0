/*
 * Holds one picked file's name, MIME type, byte size and content URI, the URI kept as a string.
 */
package com.fentatro.app.ui.projects

internal data class ProjectFileSelection(
    val name: String,
    val mimeType: String,
    val sizeBytes: Long,
    val contentUri: String
)
