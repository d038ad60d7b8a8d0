/*
 * Tile tap handler. While any item is selected, a tap toggles this item's selection. Otherwise it
 * opens the item with the tile's origin bounds, which may be null.
 */
package com.fentatro.app.ui.media

import com.fentatro.app.domain.models.MediaItem

internal class MediaTileClickHandler(
    private val selectionOrder: List<String>,
    private val onToggleSelection: (MediaItem) -> Unit,
    private val item: MediaItem,
    private val onOpen: (MediaItem, MediaViewerOriginBounds?) -> Unit,
) : (MediaViewerOriginBounds?) -> Unit {
    override fun invoke(bounds: MediaViewerOriginBounds?) {
        when {
            selectionOrder.isNotEmpty() -> onToggleSelection(item)
            else -> onOpen(item, bounds)
        }
    }
}
