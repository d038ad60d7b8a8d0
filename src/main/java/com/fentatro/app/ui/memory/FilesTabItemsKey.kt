/*
 * Maps a list index to the key the supplied function computes for that item.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.FileItem

private class FilesTabItemsKey(
    private val key: (FileItem) -> Any,
    private val items: List<FileItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
