/*
 * File-private immutable record of a selected document, whose stagedLocalUri defaults to null.
 */
package com.fentatro.app.ui.chat

import android.net.Uri

private data class PendingDocumentSelection(
    val transferId: String,
    val sourceUri: Uri,
    val fallbackName: String,
    val queueOrder: Long,
    val stagedLocalUri: String? = null,
)
