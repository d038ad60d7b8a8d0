/*
 * Groups a document's transfer id, source Uri, default name, route, queue order, generation and
 * preliminary draft into one immutable value with data-class equality and copy.
 */
package com.fentatro.app.ui.chat

import android.net.Uri
import com.fentatro.app.data.chat.PendingChatAttachmentRoute
import com.fentatro.app.data.chat.PendingLocalChatDocumentDraft

internal data class PendingDocumentQueuePreparation(
    val transferId: String,
    val sourceUri: Uri,
    val defaultName: String,
    val route: PendingChatAttachmentRoute,
    val queueOrder: Long,
    val generation: Long,
    val preliminaryDraft: PendingLocalChatDocumentDraft,
)
