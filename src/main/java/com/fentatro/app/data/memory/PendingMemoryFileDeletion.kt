/*
 * Record of one memory file entry, keyed by file ID and account hash.
 */
package com.fentatro.app.data.memory

import java.util.UUID

/**
 * Each new instance gets a random leaseId unless one is passed in, copy keeps it, and equality
 * compares it too.
 */
data class PendingMemoryFileDeletion(
    val fileId: String,
    val accountHash: String,
    val localUris: List<String> = emptyList(),
    val createdAtMillis: Long,
    val deletionRequested: Boolean = false,
    val uploadStarted: Boolean = false,
    val uploadOperationId: String? = null,
    val discoveredRemoteFileIds: List<String> = emptyList(),
    val attachmentDraftUpload: Boolean = false,
    val leaseId: String = UUID.randomUUID().toString(),
)
