/*
 * Holds a file id, account hash and the local URIs to retain.
 */
package com.fentatro.app.ui.chat

data class ReleasedDocumentDeletionPlan(
    val fileId: String,
    val accountHash: String,
    val retainedLocalUris: List<String>
)
