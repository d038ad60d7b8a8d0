/*
 * Holds report identifiers and evidence; null means the data is missing or withheld.
 */
package com.fentatro.app.ui.chat

data class AiResponseReportTarget(
    val messageId: String?,
    val sessionId: String?,
    val responseSha256: String?,
    val responseExcerpt: String?,
    val privateChat: Boolean,
)
