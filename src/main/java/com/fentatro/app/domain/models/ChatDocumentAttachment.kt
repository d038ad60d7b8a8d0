/*
 * Names an attached document; file id, source URL and MIME type are optional.
 */
package com.fentatro.app.domain.models

data class ChatDocumentAttachment(
    val name: String,
    val fileId: String? = null,
    val sourceUrl: String? = null,
    val mimeType: String? = null
)
