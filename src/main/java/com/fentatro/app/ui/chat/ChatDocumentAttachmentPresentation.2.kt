/*
 * Builds display models for the document attachments of user chat messages. Sources come from the
 * message's attachment list, then from its single legacy name and fileId fields, then from content
 * that is only the legacy prefix plus a filename with a supported extension. Sources are
 * deduplicated, only the first model carries the message text, and private sessions drop fileId
 * and sourceUrl. Helpers find the type label of the user message that precedes an assistant reply
 * and map it to a reading label.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.normalizedChatDocumentMemoryFileId
import com.fentatro.app.data.chat.normalizedChatDocumentSourceUrl
import com.fentatro.app.data.chat.normalizedLegacyChatDocumentSourceUrl
import com.fentatro.app.domain.models.ChatDocumentAttachment
import com.fentatro.app.domain.models.ChatMessage
import java.util.Locale

fun chatDocumentAttachmentPresentation(message: ChatMessage): ChatDocumentAttachmentPresentation? =
    chatDocumentAttachmentPresentations(message).firstOrNull()

fun chatDocumentAttachmentPresentations(message: ChatMessage): List<ChatDocumentAttachmentPresentation> {
    if (message.role != ChatMessage.Role.User) return emptyList()
    // A message with images but no document name or attachments yields nothing.
    if ((message.imageUrl.isNullOrBlank().not() || message.imageUrls.isNotEmpty()) &&
        message.documentAttachments.isEmpty() &&
        message.documentAttachmentName.isNullOrBlank()
    ) return emptyList()
    val visibleContent = message.content.trim()
    // The content must be one line with the prefix: "📎 report.pdf" gives "report.pdf", while "📎
    // notes.zip" gives null.
    val documentOnly = visibleContent
        .takeIf { '\n' !in it && it.startsWith(LEGACY_DOCUMENT_PREFIX) }
    val documentOnlyFilename = documentOnly
        ?.removePrefix(LEGACY_DOCUMENT_PREFIX)
        ?.let { normalizedChatAttachmentFilename(it) }
        ?.takeIf { hasSupportedChatDocumentExtension(it) }
    // Fallback order: the attachment list, then the legacy single name, then the filename parsed
    // from the content.
    val attachmentSources = message.documentAttachments.ifEmpty {
        message.documentAttachmentName?.let { listOf(ChatDocumentAttachment(it, message.documentAttachmentFileId)) }.orEmpty()
    }.mapNotNull { attachment ->
        normalizedChatAttachmentFilename(attachment.name)
            .takeUnless { it == "Вложение" }
            ?.let { ChatDocumentPresentationSource(it, attachment.fileId, attachment.sourceUrl) }
    }.ifEmpty {
        documentOnlyFilename?.let { listOf(ChatDocumentPresentationSource(it, message.documentAttachmentFileId, null)) }.orEmpty()
    }
    val sources = attachmentSources
        .distinctBy { it.fileId ?: it.sourceUrl ?: it.filename }
    val documentOnlyContent = documentOnlyFilename?.let { "$LEGACY_DOCUMENT_PREFIX$it" }
    // Text that only repeats the legacy line is blanked, since the attachment already shows it.
    val primaryVisibleText = if (documentOnlyContent != null && visibleContent == documentOnlyContent) {
        ""
    } else {
        visibleContent
    }
    return sources.mapIndexed { index, source ->
        val filename = source.filename
        val fileId = normalizedChatDocumentFileId(source.fileId)
        // An explicit sourceUrl wins; otherwise the legacy helper tries to derive one from the raw
        // fileId.
        val sourceUrl = normalizedChatDocumentSourceUrl(
            source.sourceUrl,
            "https://backend.example/"
        ) ?: normalizedLegacyChatDocumentSourceUrl(
            source.fileId,
            "https://backend.example/"
        )
        ChatDocumentAttachmentPresentation(
            filename,
            compactComposerAttachmentFilename(filename, CHAT_DOCUMENT_FILENAME_CODE_POINTS),
            composerAttachmentTypeLabel(filename),
            messageText = if (index == 0) primaryVisibleText else "",
            fileId = fileId.takeIf { message.privateSession.not() },
            sourceUrl = sourceUrl.takeIf { message.privateSession.not() }
        )
    }
}

fun chatDocumentTypeLabelForAssistant(messages: List<ChatMessage>, assistantMessageId: String?): String? {
    val assistantId = assistantMessageId?.takeIf(String::isNotBlank) ?: return null
    val assistantIndex = messages.indexOfFirst { it.id == assistantId && it.role == ChatMessage.Role.Assistant }
    // Returns null when no assistant message has that id, or when it is first and has no earlier
    // message.
    if (assistantIndex <= 0) return null
    for (index in assistantIndex - 1 downTo 0) {
        val candidate = messages[index]
        when (candidate.role) {
            ChatMessage.Role.User -> return chatDocumentAttachmentPresentation(candidate)?.typeLabel
            // An earlier assistant reply ends the search; system messages are skipped.
            ChatMessage.Role.Assistant -> return null
            ChatMessage.Role.System -> Unit
        }
    }
    return null
}

fun chatDocumentReadingObjectLabel(typeLabel: String?): String? =
    typeLabel?.trim()
        ?.takeIf(String::isNotBlank)
        ?.let { label ->
            when {
                // Null or blank gives null, "pdf" in any case gives "PDF", and any other label
                // gives "документ".
                label.equals("PDF", ignoreCase = true) -> "PDF"
                else -> "документ"
            }
        }

fun normalizedChatDocumentFileId(rawFileId: String?): String? =
    normalizedChatDocumentMemoryFileId(rawFileId)

/**
 * "a.tar.PDF" checks "pdf"; a name with no dot checks "", which is not in the set.
 */
private fun hasSupportedChatDocumentExtension(filename: String): Boolean =
    filename.substringAfterLast('.', "").lowercase(Locale.ROOT) in CHAT_DOCUMENT_EXTENSIONS

private const val LEGACY_DOCUMENT_PREFIX = "📎 "

private const val CHAT_DOCUMENT_FILENAME_CODE_POINTS = 42

private val CHAT_DOCUMENT_EXTENSIONS = setOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "csv")
