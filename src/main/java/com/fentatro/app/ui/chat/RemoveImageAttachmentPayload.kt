/*
 * Produces the image to send after an attachment is removed: a single remaining preview is reused,
 * otherwise the previews are combined into one composite.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.memory.PrivateMemoryUploadTicket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

private class RemoveImageAttachmentPayload(
    private val remaining: List<ChatImagePreview>,
    private val model: ChatViewModel,
    private val privateUploadTicket: Ref.ObjectRef<PrivateMemoryUploadTicket>,
    private val createdLocalUris: LinkedHashSet<String>,
) {
    /**
     * singleOrNull gives null for zero or for several previews, so both cases take the combine
     * path.
     */
    suspend operator fun CoroutineScope.invoke(): PreparedChatImage =
        remaining.singleOrNull()?.let { preparedChatImageFromLocal(it.localUri) } ?: run {
            val composite = combineChatImages(
                context = model.context,
                previews = remaining,
                outputDirectory = privateUploadTicket.element.outputDirectory,
            )
            // Records the new composite's URI among the local URIs this operation created.
            createdLocalUris += composite.localUri
            composite
        }
}
