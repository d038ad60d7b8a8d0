/*
 * Wraps a list of file records, defaulting to an empty list.
 */
package com.fentatro.app.data.api

data class FilesResponseDto(
    val files: List<FileDto> = emptyList(),
)
