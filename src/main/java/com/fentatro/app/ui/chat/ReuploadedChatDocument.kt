/*
 * Pairs a re-uploaded chat attachment with its upload ticket.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.memory.PrivateMemoryUploadTicket

internal data class ReuploadedChatDocument(
    val attachment: ChatAttachment,
    val ticket: PrivateMemoryUploadTicket,
)
