/*
 * Select action for a tile that always calls the toggle callback with this item, whether or not
 * the selection order is empty.
 */
package com.fentatro.app.ui.media

import com.fentatro.app.domain.models.MediaItem

internal class MediaTileSelectHandler(
    private val selectionOrder: List<String>,
    private val onToggleSelection: (MediaItem) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        when {
            selectionOrder.isNotEmpty() -> onToggleSelection(item)
            else -> onToggleSelection(item)
        }
    }
}
