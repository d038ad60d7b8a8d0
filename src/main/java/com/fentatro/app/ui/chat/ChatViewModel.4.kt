/*
 * Converts chat attachments between their UI, stored, recovery and request forms, and holds the
 * decision rules for recovering an interrupted send. An attachment with a non-blank memory file id
 * can become a StoredChatAttachment and back, a "processing" FileItem, or a capped list of request
 * transports. The recovery helpers build a checkpoint from an in-flight draft, gate the network
 * call on that checkpoint, and snapshot the assistant reply. They then use the checkpoint to
 * rebuild the completed reply, find a failed streaming placeholder, or confirm that the user's
 * message exists locally. The functions share no state; the only outside input is the clock behind
 * the checkpoint's default save time.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.ChatRequestAttachment
import com.fentatro.app.data.chat.PendingChatAttachmentDraft
import com.fentatro.app.data.chat.PendingChatAttachmentState
import com.fentatro.app.data.chat.PendingChatRecoveryCheckpoint
import com.fentatro.app.data.chat.PendingChatRecoveryOutcome
import com.fentatro.app.data.chat.PendingChatRecoveryTerminalReply
import com.fentatro.app.data.chat.StoredChatAttachment
import com.fentatro.app.data.chat.StoredChatAttachmentPreview
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.FileItem
import com.fentatro.app.domain.models.GeneratedMediaType

internal fun ChatAttachment.toStoredChatAttachment(): StoredChatAttachment? {
    // Without a non-blank memory file id there is nothing to persist, so the result is null.
    // Fields that belong only to documents (URI, MIME type, extracted text) are nulled for images.
    val fileId = memoryFileId?.takeIf { it.isNotBlank() } ?: return null
    return StoredChatAttachment(
        filename = filename,
        memoryFileId = fileId,
        isImage = isImage,
        localImageUri = localImageUri,
        imagePreviews = imagePreviews.map {
            StoredChatAttachmentPreview(
                filename = it.filename,
                localUri = it.localUri
            )
        },
        localDocumentUri = localDocumentUri.takeIf { !isImage },
        documentMimeType = documentMimeType.takeIf { !isImage },
        extractedDocumentText = text.takeIf { !isImage },
        queueOrder = queueOrder
    )
}

// For images, the main local URI is kept only when it is one of the preview URIs.
internal fun ChatAttachment.toStoredChatRecoveryAttachment(): StoredChatAttachment? {
    val stored = toStoredChatAttachment() ?: return null
    if (!stored.isImage) return stored
    // Example: previews a.jpg and b.jpg with main URI c.jpg gives a null main URI, while a main
    // URI of a.jpg is kept.
    val copiedImageUris = stored.imagePreviews.asSequence().map { it.localUri }.toSet()
    return stored.copy(localImageUri = stored.localImageUri?.takeIf { it in copiedImageUris })
}

/**
 * Fields for the other attachment kind are dropped even if the stored record has them, so an image
 * never comes back with document text and a document never comes back with previews.
 */
internal fun StoredChatAttachment.toChatAttachment(): ChatAttachment =
    ChatAttachment(
        text = extractedDocumentText.takeIf { !isImage },
        filename = filename,
        memoryFileId = memoryFileId,
        isImage = isImage,
        localImageUri = localImageUri.takeIf { isImage },
        localDocumentUri = localDocumentUri.takeIf { !isImage },
        imagePreviews = if (isImage) {
            imagePreviews.map {
                ChatImagePreview(
                    filename = it.filename,
                    localUri = it.localUri
                )
            }
        } else {
            emptyList()
        },
        documentMimeType = documentMimeType.takeIf { !isImage },
        queueOrder = queueOrder
    )

internal fun ChatAttachment.toProcessingFileItem(): FileItem? {
    // Returns null for a missing or blank id. Otherwise it builds a FileItem marked "processing"
    // from the attachment's id, name, MIME type and text.
    val fileId = memoryFileId?.takeIf { it.isNotBlank() } ?: return null
    return FileItem(
        fileId,
        filename,
        documentMimeType,
        null,
        text,
        0L,
        null,
        status = "processing"
    )
}

internal fun PendingChatAttachmentDraft.toPendingChatRecoveryCheckpoint(
    checkpointSavedAtMillis: Long = System.currentTimeMillis()
): PendingChatRecoveryCheckpoint {
    // Throws IllegalArgumentException if the draft is not InFlight or has no send envelope. The
    // envelope's ids and timestamps are copied into flat checkpoint fields, and the envelope
    // itself is stored twice.
    require(state == PendingChatAttachmentState.InFlight) { "Attachment is not in flight" }
    val envelope = requireNotNull(sendEnvelope) { "Missing attachment send envelope" }
    return PendingChatRecoveryCheckpoint(
        accountHash = accountHash,
        serverSessionId = envelope.serverSessionId,
        localSessionId = envelope.localSessionId,
        userMessageId = envelope.userMessageId,
        assistantMessageId = envelope.assistantMessageId,
        assistantCreatedAtMs = envelope.assistantCreatedAtMillis,
        sentAtMs = envelope.sentAtMillis,
        visibleUserText = envelope.visibleUserText,
        savedAtMs = checkpointSavedAtMillis,
        chatFeatureKind = envelope.chatFeatureKind,
        chatFeatureInputKind = envelope.chatFeatureInputKind,
        sendEnvelope = envelope,
        attachment = attachment,
        additionalAttachments = additionalAttachments,
        attachmentSendEnvelope = envelope
    )
}

/**
 * Private mode always allows the request. Otherwise both a non-blank account hash and a committed
 * checkpoint are needed. Example: privateMode false, accountHash "", checkpointCommitted true
 * gives false.
 */
internal fun canStartChatNetworkAfterRecoveryPreflight(
    privateMode: Boolean,
    accountHash: String?,
    checkpointCommitted: Boolean
): Boolean = privateMode || (!accountHash.isNullOrBlank() && checkpointCommitted)

/**
 * The media type is stored as the lowercased enum name, for example Image becomes "image".
 * completedMessageFromRecoveryCheckpoint reads back only "image" and "video" and maps any other
 * value to null.
 */
internal fun ChatMessage.toPendingChatRecoveryTerminalReply(): PendingChatRecoveryTerminalReply =
    PendingChatRecoveryTerminalReply(
        content = content,
        imageUrl = imageUrl,
        videoUrl = videoUrl,
        isGeneratingMedia = isGeneratingMedia,
        generatedMediaType = generatedMediaType?.name?.lowercase(),
        mediaPrompt = mediaPrompt,
        chatFeatureKind = chatFeatureKind,
        chatFeatureSafeText = chatFeatureSafeText,
        chatFeatureInputKind = chatFeatureInputKind,
        chatFeatureTransportSensitive = chatFeatureTransportSensitive
    )

internal fun completedMessageFromRecoveryCheckpoint(
    checkpoint: PendingChatRecoveryCheckpoint,
    existing: ChatMessage?
): ChatMessage? {
    // Gives a result only when the outcome is Done, a terminal reply was saved and a local message
    // exists to copy. The existing session id wins over the checkpoint's local one.
    if (checkpoint.outcome != PendingChatRecoveryOutcome.Done) return null
    val reply = checkpoint.terminalReply ?: return null
    val source = existing ?: return null
    return source.copy(
        id = checkpoint.assistantMessageId,
        sessionId = source.sessionId ?: checkpoint.localSessionId,
        role = ChatMessage.Role.Assistant,
        content = reply.content,
        streaming = false,
        imageUrl = reply.imageUrl,
        videoUrl = reply.videoUrl,
        isGeneratingMedia = reply.isGeneratingMedia,
        generatedMediaType = when (reply.generatedMediaType) {
            "image" -> GeneratedMediaType.Image
            "video" -> GeneratedMediaType.Video
            else -> null
        },
        mediaPrompt = reply.mediaPrompt,
        chatFeatureKind = reply.chatFeatureKind,
        chatFeatureSafeText = reply.chatFeatureSafeText,
        chatFeatureInputKind = reply.chatFeatureInputKind,
        chatFeatureTransportSensitive = reply.chatFeatureTransportSensitive
    )
}

internal fun failedRecoveryPlaceholderMessageId(
    checkpoint: PendingChatRecoveryCheckpoint,
    localMessages: List<ChatMessage>
): String? {
    // Only a Failed outcome qualifies. The match must still be streaming, so a placeholder that
    // already finished is not reported.
    if (checkpoint.outcome != PendingChatRecoveryOutcome.Failed) return null
    return localMessages.firstOrNull { message ->
        message.id == checkpoint.assistantMessageId &&
            message.sessionId == checkpoint.localSessionId &&
            message.role == ChatMessage.Role.Assistant &&
            message.streaming
    }?.id
}

/**
 * All five conditions must hold. Text is compared after trimming, so " hi " matches "hi". The user
 * message may not be newer than the assistant's creation time.
 */
internal fun hasLocalRecoveryUserProof(
    checkpoint: PendingChatRecoveryCheckpoint,
    localMessages: List<ChatMessage>
): Boolean = localMessages.any { message ->
    message.id == checkpoint.userMessageId &&
        message.role == ChatMessage.Role.User &&
        message.sessionId == checkpoint.localSessionId &&
        message.content.trim() == checkpoint.visibleUserText.trim() &&
        message.createdAt <= checkpoint.assistantCreatedAtMs
}

internal fun attachmentFileIdForCleanup(attachment: ChatAttachment?): String? =
    attachment?.memoryFileId?.takeIf { it.isNotBlank() }

internal fun shouldInvalidateRetryForRemovedAttachment(
    retryAttachment: ChatAttachment?,
    removedAttachment: ChatAttachment?
): Boolean {
    // A removed attachment without a file id never invalidates anything, so two attachments that
    // both lack ids are not treated as the same file.
    val removedFileId = attachmentFileIdForCleanup(removedAttachment) ?: return false
    return attachmentFileIdForCleanup(retryAttachment) == removedFileId
}

/**
 * Null for images, for a null attachment, or when the normalized filename equals the fixed name in
 * the last filter.
 */
internal fun chatDocumentAttachmentName(attachment: ChatAttachment?): String? =
    attachment
        ?.takeIf { !it.isImage }
        ?.filename
        ?.let(::normalizedChatAttachmentFilename)
        ?.takeIf { it != "Вложение" }

internal fun chatAttachmentTransport(attachment: ChatAttachment?): ChatAttachmentTransport? {
    // The checkNotNull cannot fail here, because a file id was only found on a non-null
    // attachment. A blank filename falls back to "attachment".
    val memoryFileId = attachmentFileIdForCleanup(attachment) ?: return null
    return ChatAttachmentTransport(
        memoryFileId = memoryFileId,
        attachmentName = checkNotNull(attachment).filename
            .takeIf { it.isNotBlank() }
            ?: "attachment"
    )
}

// At most 8 attachments with distinct file ids are sent.
internal fun chatAttachmentTransports(attachments: List<ChatAttachment>): List<ChatAttachmentTransport> =
    attachments.asSequence()
        .mapNotNull { chatAttachmentTransport(it) }
        .distinctBy { it.memoryFileId }
        .take(8)
        .toList()

/**
 * Every transport is sent with the fixed type "file".
 */
internal fun ChatAttachmentTransport.toRequestAttachment(): ChatRequestAttachment =
    ChatRequestAttachment(
        type = "file",
        memoryFileId = memoryFileId,
        name = attachmentName
    )

/**
 * Preview URIs come first and the main URI last; blanks are removed and only the first copy of a
 * repeat is kept. Example: previews [a, b] with main URI a gives [a, b].
 */
internal fun imageAttachmentLocalUris(attachment: ChatAttachment): List<String> =
    (attachment.imagePreviews.map { it.localUri } + listOfNotNull(attachment.localImageUri))
        .filter { it.isNotBlank() }
        .distinct()

/**
 * A document gives at most one URI, and only when it is not blank.
 */
internal fun attachmentDurableLocalUris(attachment: ChatAttachment): List<String> =
    if (attachment.isImage) {
        imageAttachmentLocalUris(attachment)
    } else {
        listOfNotNull(attachment.localDocumentUri)
            .filter { it.isNotBlank() }
    }
