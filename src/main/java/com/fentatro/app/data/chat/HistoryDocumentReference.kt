/*
 * Points to a history document by optional file id or source URL.
 */
package com.fentatro.app.data.chat

internal data class HistoryDocumentReference(
    val fileId: String? = null,
    val sourceUrl: String? = null
)
