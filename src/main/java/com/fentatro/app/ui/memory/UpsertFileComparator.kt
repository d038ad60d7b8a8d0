/*
 * Returns a list where the given file replaces any entry with the same id, sorted newest createdAt
 * first.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.FileItem

fun List<FileItem>.upsertFile(file: FileItem): List<FileItem> =
    (filterNot { it.id == file.id } + file).sortedByDescending { it.createdAt }
