/*
 * Holds a queued document's filename, optional reported type and local URIs.
 */
package com.fentatro.app.ui.chat

internal data class StagedPendingDocumentQueueItem(
    val filename: String,
    val reportedType: String?,
    val localUri: String,
    val createdLocalUri: String? = null,
)
