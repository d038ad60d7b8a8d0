/*
 * Value-compared route of nullable session and project ids plus a private-mode flag.
 */
package com.fentatro.app.data.chat

data class PendingChatAttachmentRoute(
    val sessionId: String?,
    val projectId: String?,
    val privateMode: Boolean,
)
