/*
 * Maps a list index to the content type the supplied function gives that item.
 */
package com.fentatro.app.ui.memory

import com.fentatro.app.domain.models.FileItem

private class FilesTabItemsContentType(
    private val contentType: (FileItem) -> Any?,
    private val items: List<FileItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
