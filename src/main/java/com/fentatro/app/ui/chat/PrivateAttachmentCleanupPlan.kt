/*
 * The cleanup key is memoryFileId, or else the first local URI, which requires localUris to be
 * non-empty.
 */
package com.fentatro.app.ui.chat

internal data class PrivateAttachmentCleanupPlan(
    val memoryFileId: String?,
    val localUris: List<String>,
) {
    val key: String = memoryFileId ?: localUris.first()
}
