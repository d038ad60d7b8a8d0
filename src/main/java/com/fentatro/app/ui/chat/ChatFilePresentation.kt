/*
 * Turns a chat's messages into presentation data for attached documents: a processing status per
 * document turn, a newest-first list of file items, the PDF citation source each assistant reply
 * inherits, and page citations found in reply text. Page counts are read from each message's
 * hidden model context, which can hold bracketed per-file content blocks, per-page markers and a
 * total-page marker, parsed by the regexes below. When several PDFs belong to one turn, a page
 * reference only becomes a citation if a filename is mentioned next to it on the same line.
 * chatPdfCitationSources must see messages in chat order, because each user turn's PDFs become the
 * source for the assistant replies that follow it.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage

/**
 * Matches a Russian or English page word, an optional №, # or colon, then one to four digits not
 * followed by another digit; group 1 is the page, so "page 12" gives 12 while "page 12345" gives
 * no match at all.
 */
private val PDF_PAGE_CITATION_REGEX = Regex(
    """(?iu)(?:стр(?:аниц(?:а|ы|е|у|ей)?|\.)?|page)\s*(?:№|#|:)?\s*(\d{1,4})(?!\d)""",
)
/**
 * Group 1 is the filename (no closing guillemet or line break) and group 2 is the content, taken
 * lazily up to the first end marker; the s flag lets the content span lines.
 */
private val CHAT_DOCUMENT_CONTEXT_BLOCK_REGEX = Regex(
    """(?isu)\[Начало содержимого прикреплённого файла «([^»\r\n]+)»]\s*(.*?)\[Конец содержимого прикреплённого файла]""",
)
private val PDF_PAGE_MARKER_REGEX = Regex("""(?iu)\[Страница PDF (\d{1,4})]""")
private val PDF_TOTAL_PAGE_COUNT_REGEX = Regex("""(?iu)\[PDF всего страниц: (\d{1,4})]""")
/**
 * Caps how many citations a single text produces after deduplication.
 */
private const val MAX_PDF_CITATION_LINKS = 12
/**
 * Upper page bound used whenever no positive page count is known.
 */
private const val MAX_PDF_CITATION_PAGE = 9999

/**
 * A document turn takes its status from the first assistant message between it and the next user
 * message. For example, [User(doc), Assistant(streaming)] gives Processing, and a lone trailing
 * User(doc) with a non-null responseError gives Failed.
 */
internal fun chatDocumentTurnStatuses(
    messages: List<ChatMessage>,
    sending: Boolean,
    responseError: String?,
): Map<String, ChatDocumentTurnStatus> = messages.withIndex()
    .filter { (_, message) -> chatDocumentAttachmentPresentations(message).isNotEmpty() }
    .associate { (index, message) ->
        val nextUserIndex = messages.indexOfFirstFrom(index + 1) { it.role == ChatMessage.Role.User }
            .takeIf { it >= 0 }
            ?: messages.size
        // When no later user message exists, nextUserIndex is messages.size, so the search runs to
        // the end of the list.
        val assistantAfterDocument = messages
            .subList(index + 1, nextUserIndex)
            .firstOrNull { it.role == ChatMessage.Role.Assistant }
        val status = when {
            assistantAfterDocument?.streaming == true -> ChatDocumentTurnStatus.Processing
            assistantAfterDocument != null -> ChatDocumentTurnStatus.Ready
            // Only the last message can be Failed or pending; an earlier document turn with no
            // reply counts as Ready. The error is checked before sending, so it wins when both are
            // set.
            index == messages.lastIndex && responseError != null -> ChatDocumentTurnStatus.Failed
            index == messages.lastIndex && sending -> ChatDocumentTurnStatus.Processing
            else -> ChatDocumentTurnStatus.Ready
        }
        message.id to status
    }

internal fun chatFilesForMessages(
    messages: List<ChatMessage>,
    sending: Boolean,
    responseError: String?,
): List<ChatFileItem> {
    val statuses = chatDocumentTurnStatuses(messages, sending, responseError)
    // Reversed so that the final distinctBy keeps the newest item for a repeated fileId or
    // sourceUrl.
    return messages
        .asReversed()
        .flatMap { message ->
            val presentations = chatDocumentAttachmentPresentations(message)
            // The whole-context page count is used only when this message has exactly one PDF.
            val pdfAttachmentCount = presentations.count { it.typeLabel.equals("PDF", ignoreCase = true) }
            presentations
                .mapIndexedNotNull { index, presentation ->
                    if (presentation.fileId == null && presentation.sourceUrl == null) return@mapIndexedNotNull null
                    // Counts earlier PDFs with the same name, so a second "a.pdf" in one message
                    // reads the second content block named "a.pdf".
                    val filenameOccurrenceIndex = presentations
                        .take(index)
                        .count {
                            it.typeLabel.equals("PDF", ignoreCase = true) &&
                                it.fullFilename.equals(presentation.fullFilename, ignoreCase = true)
                        }
                    // The page count is kept only for PDF items; a message missing from statuses
                    // defaults to Ready.
                    ChatFileItem(
                        message.id,
                        presentation.fullFilename,
                        presentation.displayFilename,
                        presentation.typeLabel,
                        presentation.fileId,
                        presentation.sourceUrl,
                        message.createdAt,
                        chatPdfPageCountForAttachment(
                            modelContext = message.hiddenModelContext,
                            filename = presentation.fullFilename,
                            pdfAttachmentCount = pdfAttachmentCount,
                            filenameOccurrenceIndex = filenameOccurrenceIndex,
                        )?.takeIf { presentation.typeLabel.equals("PDF", ignoreCase = true) },
                        statuses[message.id] ?: ChatDocumentTurnStatus.Ready,
                    )
                }
        }
        .distinctBy { it.fileId ?: it.sourceUrl }
}

/**
 * Any user message resets activeSource, to null when it has no usable PDF, so a reply never
 * inherits a PDF from an earlier turn. System messages leave it unchanged.
 */
internal fun chatPdfCitationSources(
    messages: List<ChatMessage>,
): Map<String, ChatPdfCitationSource> {
    val result = mutableMapOf<String, ChatPdfCitationSource>()
    var activeSource: ChatPdfCitationSource? = null
    messages.forEach { message ->
        when (message.role) {
            ChatMessage.Role.User -> {
                val presentations = chatDocumentAttachmentPresentations(message)
                    .filter { it.typeLabel.equals("PDF", ignoreCase = true) }
                // Mutable so that each matched content block is consumed once and same-named PDFs
                // take blocks in order.
                val pageCounts = chatPdfAttachmentPageCounts(message.hiddenModelContext).toMutableList()
                val sources = presentations
                    .mapNotNull { presentation ->
                        if (presentation.fileId == null && presentation.sourceUrl == null) {
                            return@mapNotNull null
                        }
                        val pageCountIndex = pageCounts.indexOfFirst {
                            it.filename.equals(presentation.fullFilename, ignoreCase = true)
                        }
                        // Falls back to the whole-context count only when a block is missing or
                        // has no count and the turn has a single PDF.
                        val pageCount = if (pageCountIndex >= 0) {
                            pageCounts.removeAt(pageCountIndex).pageCount
                        } else {
                            null
                        } ?: chatPdfPageCount(message.hiddenModelContext)
                            .takeIf { presentations.size == 1 }
                        // turnPdfCount counts every PDF presentation, including ones skipped for
                        // lacking both fileId and sourceUrl.
                        ChatPdfCitationSource(
                            messageId = message.id,
                            filename = presentation.fullFilename,
                            fileId = presentation.fileId,
                            sourceUrl = presentation.sourceUrl,
                            pageCount = pageCount,
                            turnPdfCount = presentations.size,
                        )
                    }
                // The first source is primary and carries the rest as additionalSources.
                activeSource = sources.firstOrNull()?.let { primary ->
                    primary.copy(
                        additionalSources = sources.drop(1),
                        turnPdfCount = presentations.size,
                    )
                }
            }
            ChatMessage.Role.Assistant -> activeSource?.let { source ->
                result[message.id] = source
            }
            ChatMessage.Role.System -> Unit
        }
    }
    return result
}

/**
 * Citations with no source, deduplicated by page keeping the first occurrence, then capped.
 */
internal fun chatPdfCitations(
    markdown: String,
    maximumPage: Int? = null,
): List<ChatPdfCitation> =
    chatPdfCitationOccurrences(markdown, maximumPage)
        .distinctBy { it.page }
        .take(MAX_PDF_CITATION_LINKS)

private fun chatPdfCitationOccurrences(
    markdown: String,
    maximumPage: Int?,
): List<ChatPdfCitation> {
    if (markdown.isBlank()) return emptyList()
    // A null or non-positive maximumPage falls back to MAX_PDF_CITATION_PAGE; pages outside
    // 1..upperBound, such as 0, are dropped.
    val upperBound = maximumPage
        ?.takeIf { it > 0 }
        ?: MAX_PDF_CITATION_PAGE
    return PDF_PAGE_CITATION_REGEX
        .findAll(markdown)
        .mapNotNull { match ->
            val page = match.groupValues.getOrNull(1)?.toIntOrNull()
                ?.takeIf { it in 1..upperBound }
                ?: return@mapNotNull null
            ChatPdfCitation(
                page = page,
                label = "стр. $page",
                textRange = match.range,
            )
        }
        .toList()
}

/**
 * Deduplicates by document and page, so the same page in two PDFs stays as two citations.
 */
internal fun chatPdfCitations(
    markdown: String,
    sourceContext: ChatPdfCitationSource,
): List<ChatPdfCitation> =
    chatPdfCitationOccurrences(markdown, sourceContext)
        .distinctBy { it.source?.documentIdentity() to it.page }
        .take(MAX_PDF_CITATION_LINKS)

private fun chatPdfCitationOccurrences(
    markdown: String,
    sourceContext: ChatPdfCitationSource,
): List<ChatPdfCitation> {
    val sources = allSources(sourceContext)
    // Needs turnPdfCount == 1 as well: a turn with two PDFs where one lacked ids still yields one
    // source but must require filenames.
    if (sources.size == 1 && sourceContext.turnPdfCount == 1) {
        val source = sources.single()
        // Every page reference counts here; its range is widened to include an adjacent filename
        // mention when one is found.
        return chatPdfCitationOccurrences(markdown, source.pageCount).map { citation ->
            val resolved = citation.textRange?.let { range ->
                markdown.resolvedPdfCitation(range, listOf(source), requireFilename = false)
            }
            citation.copy(
                source = source,
                textRange = resolved?.second ?: citation.textRange,
            )
        }
    }
    if (markdown.isBlank()) return emptyList()
    // Sources sharing a filename cannot be told apart by a mention, so only unique names are used.
    val uniqueSources = sources
        .groupBy { it.filename.trim().lowercase() }
        .values
        .filter { it.size == 1 }
        .map { it.single() }
    // Empty when every filename is shared, since no mention could pick a source.
    if (uniqueSources.isEmpty()) return emptyList()
    return PDF_PAGE_CITATION_REGEX
        .findAll(markdown)
        .mapNotNull { pageMatch ->
            val page = pageMatch.groupValues.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            val (source, label) = markdown.resolvedPdfCitation(
                pageRange = pageMatch.range,
                sources = uniqueSources,
                requireFilename = true,
            ) ?: return@mapNotNull null
            // The bound is checked only after the source is resolved, because it depends on that
            // source's page count.
            val upperBound = source.pageCount?.takeIf { it > 0 } ?: MAX_PDF_CITATION_PAGE
            if (page !in 1..upperBound) return@mapNotNull null
            ChatPdfCitation(
                page = page,
                label = "${compactComposerAttachmentFilename(source.filename, 28)} · стр. $page",
                source = source,
                textRange = label,
            )
        }
        .toList()
}

/**
 * Keeps only citations with a source and a range inside the text, orders them by start, drops any
 * that overlap an earlier kept one, then caps the count.
 */
internal fun chatInlinePdfCitations(
    text: String,
    sourceContext: ChatPdfCitationSource,
): List<ChatInlinePdfCitation> =
    chatPdfCitationOccurrences(text, sourceContext)
        .mapNotNull { citation ->
            citation.source ?: return@mapNotNull null
            val range = citation.textRange ?: return@mapNotNull null
            if (range.first < 0 || range.last < range.first || range.last >= text.length) {
                return@mapNotNull null
            }
            ChatInlinePdfCitation(
                range = range,
                label = text.substring(range),
                citation = citation,
            )
        }
        .sortedBy { it.range.first }
        .fold(mutableListOf<ChatInlinePdfCitation>()) { result, citation ->
            if (result.lastOrNull()?.range?.last?.let { it >= citation.range.first } != true) {
                // Added only when it starts after the last kept range ends; for 5..20 then 18..25,
                // the second is dropped.
                result += citation
            }
            result
        }
        .take(MAX_PDF_CITATION_LINKS)

/**
 * A valid total-page marker wins; otherwise the highest page marker is used, so markers 1, 2 and 3
 * give 3. Returns null when neither exists.
 */
internal fun chatPdfPageCount(
    modelContext: String?,
): Int? {
    val value = modelContext ?: return null
    PDF_TOTAL_PAGE_COUNT_REGEX.find(value)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
        ?.takeIf { it in 1..MAX_PDF_CITATION_PAGE }
        ?.let { return it }
    return PDF_PAGE_MARKER_REGEX
        .findAll(value)
        .mapNotNull { it.groupValues.getOrNull(1)?.toIntOrNull() }
        .filter { it in 1..MAX_PDF_CITATION_PAGE }
        .maxOrNull()
}

/**
 * When blocks exist for the filename but the occurrence index is past them, the result is null
 * with no fallback; a negative index is treated as 0.
 */
internal fun chatPdfPageCountForAttachment(
    modelContext: String?,
    filename: String,
    pdfAttachmentCount: Int,
    filenameOccurrenceIndex: Int = 0,
): Int? {
    val attachmentPageCounts = chatPdfAttachmentPageCounts(modelContext)
        .filter { it.filename.equals(filename, ignoreCase = true) }
    if (attachmentPageCounts.isNotEmpty()) {
        return attachmentPageCounts
            .getOrNull(filenameOccurrenceIndex.coerceAtLeast(0))
            ?.pageCount
    }
    return chatPdfPageCount(modelContext).takeIf { pdfAttachmentCount == 1 }
}

/**
 * Reads only blocks whose filename ends in .pdf, counting pages from that block's own content; the
 * count may be null.
 */
private fun chatPdfAttachmentPageCounts(modelContext: String?): List<ChatPdfAttachmentPageCount> =
    modelContext?.let { value ->
        CHAT_DOCUMENT_CONTEXT_BLOCK_REGEX.findAll(value).mapNotNull { match ->
            val filename = match.groupValues.getOrNull(1)?.trim().orEmpty()
            if (filename.isBlank() || !filename.endsWith(".pdf", ignoreCase = true)) {
                return@mapNotNull null
            }
            ChatPdfAttachmentPageCount(
                filename = filename,
                pageCount = chatPdfPageCount(match.groupValues.getOrNull(2)),
            )
        }.toList()
    }.orEmpty()

/**
 * Flattens primary and additional sources, clearing nested lists so every entry stands alone.
 */
private fun allSources(sourceContext: ChatPdfCitationSource) =
    listOf(sourceContext.copy(additionalSources = emptyList())) +
        sourceContext.additionalSources.map { it.copy(additionalSources = emptyList()) }

/**
 * Falls back to message id plus filename when neither fileId nor sourceUrl is set.
 */
private fun ChatPdfCitationSource.documentIdentity(): String =
    fileId ?: sourceUrl ?: "$messageId:$filename"

private fun String.resolvedPdfCitation(
    pageRange: IntRange,
    sources: List<ChatPdfCitationSource>,
    requireFilename: Boolean,
): Pair<ChatPdfCitationSource, IntRange>? {
    // A page reference at index 0 searches from -1, finds nothing and starts the line at 0.
    val lineStart = lastIndexOf('\n', startIndex = pageRange.first - 1)
        .let { if (it < 0) 0 else it + 1 }
    val lineEnd = indexOf('\n', startIndex = pageRange.last + 1)
        .let { if (it < 0) length else it }
    val line = substring(lineStart, lineEnd)
    val lineMatch = adjacentExplicitPdfMention(
        line = line,
        pageRange = IntRange(pageRange.first - lineStart, pageRange.last - lineStart),
        sources = sources,
    )
    // With no adjacent mention, a lone source still resolves unless a filename is required.
    if (lineMatch == null) {
        return sources.singleOrNull()
            .takeUnless { requireFilename }
            ?.let { source -> source to pageRange }
    }
    val filenameRange = IntRange(
        lineMatch.range.first + lineStart,
        lineMatch.range.last + lineStart,
    )
    // The range is the union of the mention and the page; "report.pdf, стр. 4" gives a range from
    // "r" through "4".
    return lineMatch.source to IntRange(
        minOf(filenameRange.first, pageRange.first),
        maxOf(filenameRange.last, pageRange.last),
    )
}

// Finds the filename mention nearest to the page reference on the same line, preferring mentions before it.
private fun adjacentExplicitPdfMention(
    line: String,
    pageRange: IntRange,
    sources: List<ChatPdfCitationSource>,
): PdfFilenameMention? {
    val mentions = sources.flatMap { source ->
        val pattern = Regex(Regex.escape(source.filename), RegexOption.IGNORE_CASE)
        pattern.findAll(line).map { match ->
            PdfFilenameMention(source, match.range)
        }.toList()
    }
    // Drops mentions strictly inside a longer one, so "a.pdf" found inside "data.pdf" is ignored.
    val mostSpecificMentions = mentions.filter { candidate ->
        mentions.none { other ->
            other !== candidate &&
                other.range != candidate.range &&
                other.range.first <= candidate.range.first &&
                other.range.last >= candidate.range.last
        }
    }
    // A mention is adjacent when at most 32 characters separate it from the page and they are only
    // spaces or bridge punctuation; overlapping mentions count as adjacent.
    val adjacentMentions = mostSpecificMentions.filter { mention ->
        val gap = when {
            mention.range.last < pageRange.first -> line.substring(mention.range.last + 1, pageRange.first)
            mention.range.first > pageRange.last -> line.substring(pageRange.last + 1, mention.range.first)
            else -> ""
        }
        gap.length <= MAX_PDF_FILENAME_CITATION_DISTANCE && gap.matches(PDF_FILENAME_CITATION_BRIDGE_REGEX)
    }
    // Mentions before the page reference are preferred; mentions after it are used only when none
    // come before.
    val leadingAdjacentMentions = adjacentMentions.filter { it.range.last < pageRange.first }
    val candidates = leadingAdjacentMentions.ifEmpty {
        adjacentMentions.filter { it.range.first > pageRange.last }
    }
    // Returns null when candidates name more than one document; otherwise it returns that
    // document's nearest mention.
    return candidates
        .map { it.source }
        .distinctBy { it.documentIdentity() }
        .singleOrNull()
        ?.let { source ->
            candidates
                .filter { it.source.documentIdentity() == source.documentIdentity() }
                .minByOrNull { mention ->
                    when {
                        mention.range.last < pageRange.first -> pageRange.first - mention.range.last
                        mention.range.first > pageRange.last -> mention.range.first - pageRange.last
                        else -> 0
                    }
                }
        }
}

private const val MAX_PDF_FILENAME_CITATION_DISTANCE = 32
/**
 * Characters allowed between a filename and a page reference: whitespace, brackets, quotes, dashes
 * and common separators.
 */
private val PDF_FILENAME_CITATION_BRIDGE_REGEX = Regex(
    """^[\s,;:·()\[\]{}<>«»"'“”‘’*_`~—–-]*$""",
)

/**
 * Checks only the filename extension, ignoring case.
 */
internal fun ChatFileItem.isPdf(): Boolean =
    filename.substringAfterLast('.', missingDelimiterValue = "").lowercase() == "pdf"

/**
 * A negative start is clamped to 0; returns -1 when nothing matches.
 */
private inline fun <T> List<T>.indexOfFirstFrom(
    startIndex: Int,
    predicate: (T) -> Boolean,
): Int {
    for (index in startIndex.coerceAtLeast(0) until size) {
        if (predicate(this[index])) return index
    }
    return -1
}
