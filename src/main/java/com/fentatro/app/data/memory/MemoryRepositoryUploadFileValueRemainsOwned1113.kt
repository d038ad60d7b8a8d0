package com.fentatro.app.data.memory

import kotlinx.coroutines.CoroutineScope

/**
 * Null when the ticket or directory is absent or the directory still has entries; a null listing
 * still attempts delete.
 */
internal class MemoryRepositoryUploadFileValueRemainsOwned1113(private val privateTicket: PrivateMemoryUploadTicket?) : suspend (CoroutineScope) -> Boolean? {
    // Removes the output directory only when it is empty.
    override suspend fun invoke(scope: CoroutineScope): Boolean? = privateTicket?.outputDirectory?.takeIf { it.list().isNullOrEmpty() }?.delete()
}
