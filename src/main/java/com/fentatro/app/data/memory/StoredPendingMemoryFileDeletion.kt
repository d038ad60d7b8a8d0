/*
 * Describes one pending memory file deletion for storage; every field is nullable and defaults to
 * null, so a record can hold any subset of its fields.
 */
package com.fentatro.app.data.memory

internal data class StoredPendingMemoryFileDeletion(
    val fileId: String? = null,
    val accountHash: String? = null,
    val localUris: List<String>? = null,
    val createdAtMillis: Long? = null,
    val deletionRequested: Boolean? = null,
    val uploadStarted: Boolean? = null,
    val uploadOperationId: String? = null,
    val discoveredRemoteFileIds: List<String>? = null,
    val attachmentDraftUpload: Boolean? = null,
    val leaseId: String? = null
)
