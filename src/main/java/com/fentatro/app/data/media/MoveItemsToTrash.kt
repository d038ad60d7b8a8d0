/*
 * Hands the given media items to the manager's repository to move to trash, returning the Boolean
 * result it reports.
 */
package com.fentatro.app.data.media

import com.fentatro.app.domain.models.MediaItem

private suspend fun MediaTrashManager.moveItemsToTrash(
    items: Collection<MediaItem>,
): Boolean =
    repository.moveToTrash(items)
