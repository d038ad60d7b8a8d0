/*
 * Orders file items newest first by comparing createdAt with the arguments swapped.
 */
package com.fentatro.app.data.memory

import com.fentatro.app.domain.models.FileItem

import kotlin.comparisons.compareValues

class LoadFilesByCreatedDescending : Comparator<FileItem> {
    override fun compare(
        a: FileItem,
        b: FileItem,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
