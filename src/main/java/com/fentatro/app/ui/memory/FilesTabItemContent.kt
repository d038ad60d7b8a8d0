/*
 * Renders the item at an index of a fixed list as a FileRow with the refresh callback; an
 * out-of-range index throws.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fentatro.app.domain.models.FileItem

private class FilesTabItemContent(
    private val items: List<FileItem>,
    private val onRefreshStatus: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FileRow(items[index], onRefreshStatus)
    }
}
