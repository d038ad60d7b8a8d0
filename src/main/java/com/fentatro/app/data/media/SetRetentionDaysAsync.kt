/*
 * Forwards the retention day count to the trash store and returns the Boolean it reports, with no
 * range check here.
 */
package com.fentatro.app.data.media

private suspend fun MediaTrashManager.setRetentionDaysAsync(days: Int): Boolean =
    trashStore.setRetentionDays(days)
