/*
 * Passes the requested strings to the trash store's restore call and returns the list of entries
 * it gives back.
 */
package com.fentatro.app.data.media

private suspend fun MediaTrashManager.restoreRequested(requested: Set<String>): List<TrashEntry> =
    trashStore.restore(requested)
