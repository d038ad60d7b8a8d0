/*
 * Builds a navigator view of a chat: a short summary, a spread of topic entries, labelled
 * highlights, and a ranked message search with excerpts. Both public entry points first pass each
 * message through visibleNavigatorMessage, which drops system, streaming, media-generating, blank
 * and attachment-only messages. Topics come from user turns and are deduplicated by normalized
 * label and token overlap; highlights come from labelled lines or pinned messages and are
 * deduplicated by normalized text. Search scores each visible message against the normalized
 * query, sorts by score, then recency, then position, and cuts an excerpt around the match. Every
 * piece shares one text pipeline (cleanNavigatorLine, normalizeNavigatorText,
 * truncateNavigatorText), so changing any of them changes matching everywhere.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.util.blankablePlatformRegex
import kotlin.math.roundToInt

/**
 * Defaults apply when callers pass nothing; the MAX values cap caller limits through coerceIn, and
 * a negative limit becomes 0, which yields an empty list.
 */
private const val DEFAULT_CONVERSATION_NAVIGATOR_TOPICS = 4
private const val MAX_CONVERSATION_NAVIGATOR_TOPICS = 6
private const val DEFAULT_CONVERSATION_NAVIGATOR_HIGHLIGHTS = 4
private const val MAX_CONVERSATION_NAVIGATOR_HIGHLIGHTS = 6
private const val DEFAULT_CONVERSATION_NAVIGATOR_SEARCH_RESULTS = 20
private const val MAX_CONVERSATION_NAVIGATOR_SEARCH_RESULTS = 50

/**
 * Character budgets handed to truncateNavigatorText, which may append a suffix after the cut.
 */
private const val TOPIC_MAX_CHARACTERS = 76
private const val HIGHLIGHT_MAX_CHARACTERS = 132
private const val SUMMARY_MAX_CHARACTERS = 120
private const val SEARCH_EXCERPT_MAX_CHARACTERS = 168
/**
 * How many characters before the first match the search excerpt tries to start, before snapping
 * forward to a word boundary.
 */
private const val SEARCH_EXCERPT_LEADING_CONTEXT = 46
private const val ATTACHMENT_ONLY_PREFIX = ""

private const val MIN_TOPIC_TOKEN_LENGTH = 3
/**
 * Fraction of the smaller significant-token set that must be shared before two topic candidates
 * count as the same topic.
 */
private const val TOPIC_DUPLICATE_TOKEN_OVERLAP = 0.72f
/**
 * explicitHighlight looks only at this many non-empty cleaned lines per message, so a label
 * further down is ignored.
 */
private const val MAX_HIGHLIGHT_SCAN_LINES = 12

private val WhitespaceRegex = blankablePlatformRegex("")
private val NonNavigatorCharacterRegex = blankablePlatformRegex("")
private val MarkdownLinePrefixRegex = blankablePlatformRegex("")
private val AttachmentFilenameRegex = blankablePlatformRegex("")
private val DecisionPrefixRegex = blankablePlatformRegex("")
private val ConclusionPrefixRegex = blankablePlatformRegex("")
private val CommitmentLabelPrefixRegex = blankablePlatformRegex("")
private val DirectCommitmentPrefixRegex = blankablePlatformRegex("")

// Words ignored when collecting significant topic tokens.
private val NavigatorStopWords = setOf(
    "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "", "",
)

/**
 * Compared against a whole normalized message, so a turn equal to one of these entries is never
 * treated as a topic.
 */
private val NavigatorAcknowledgements = setOf(
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
)

/**
 * Topic and highlight limits are clamped separately. The summary is built from all distinct
 * topics, not only the selected ones, so it always quotes the earliest and latest topic even when
 * sampling drops others.
 */
fun buildConversationNavigatorSnapshot(
    messages: List<ChatMessage>,
    maxTopics: Int = DEFAULT_CONVERSATION_NAVIGATOR_TOPICS,
    maxHighlights: Int = DEFAULT_CONVERSATION_NAVIGATOR_HIGHLIGHTS,
): ConversationNavigatorSnapshot {
    val visibleMessages = messages.mapNotNull { message -> visibleNavigatorMessage(message) }
    val topicLimit = maxTopics.coerceIn(0, MAX_CONVERSATION_NAVIGATOR_TOPICS)
    val highlightLimit = maxHighlights.coerceIn(0, MAX_CONVERSATION_NAVIGATOR_HIGHLIGHTS)
    val distinctTopics = buildDistinctConversationTopics(visibleMessages)
    return ConversationNavigatorSnapshot(
        summary = conversationNavigatorSummary(distinctTopics),
        topics = selectTimelineTopics(distinctTopics, topicLimit),
        highlights = selectConversationHighlights(buildConversationHighlights(visibleMessages), highlightLimit),
    )
}

/**
 * Returns at most limit results, best first. A blank query or a zero limit returns an empty list
 * before any message is scanned.
 */
fun searchConversationNavigatorMessages(
    messages: List<ChatMessage>,
    query: String,
    limit: Int = DEFAULT_CONVERSATION_NAVIGATOR_SEARCH_RESULTS,
): List<ConversationNavigatorSearchResult> {
    val normalizedQuery = normalizeNavigatorText(query)
    val resultLimit = limit.coerceIn(0, MAX_CONVERSATION_NAVIGATOR_SEARCH_RESULTS)
    if (normalizedQuery.isEmpty() || resultLimit == 0) return emptyList()

    val queryTokens = normalizedQuery
        .split(*charArrayOf())
        .filter(String::isNotBlank)
    // sourceIndex is the position in the raw messages list, not among visible ones. distinctBy
    // keeps the first entry per id in list order, before sorting. Ties on score and createdAt go
    // to the later message.
    return messages
        .mapIndexedNotNull { sourceIndex, message ->
            val visibleMessage = visibleNavigatorMessage(message) ?: return@mapIndexedNotNull null
            val normalizedContent = normalizeNavigatorText(visibleMessage.content)
            val score = navigatorSearchScore(
                normalizedContent = normalizedContent,
                normalizedQuery = normalizedQuery,
                queryTokens = queryTokens,
                pinned = visibleMessage.pinned,
            )
            if (score == 0) {
                null
            } else {
                RankedNavigatorSearchResult(
                    result = ConversationNavigatorSearchResult(
                        messageId = visibleMessage.id,
                        role = visibleMessage.role,
                        excerpt = navigatorSearchExcerpt(
                            content = visibleMessage.content,
                            normalizedQuery = normalizedQuery,
                            queryTokens = queryTokens,
                        ),
                        createdAt = visibleMessage.createdAt,
                    ),
                    score = score,
                    sourceIndex = sourceIndex,
                )
            }
        }
        .distinctBy { ranked -> ranked.result.messageId }
        .sortedWith(
            compareByDescending<RankedNavigatorSearchResult> { ranked -> ranked.score }
                .thenByDescending { ranked -> ranked.result.createdAt }
                .thenByDescending { ranked -> ranked.sourceIndex },
        )
        .take(resultLimit)
        .map { ranked -> ranked.result }
}

/**
 * The returned id is the trimmed one, so topics, highlights and search results all carry trimmed
 * ids.
 */
private fun visibleNavigatorMessage(message: ChatMessage): VisibleNavigatorMessage? {
    val id = message.id.trim()
    val text = message.chatFeaturePresentationText().trim()
    if (
        id.isEmpty() ||
        text.isEmpty() ||
        message.role == ChatMessage.Role.System ||
        message.streaming ||
        message.isGeneratingMedia ||
        text == "" ||
        text.isAttachmentOnlyNavigatorText()
    ) {
        return null
    }
    return VisibleNavigatorMessage(
        id = id,
        role = message.role,
        content = text,
        createdAt = message.createdAt,
        pinned = message.pinned,
    )
}

/**
 * Only user turns become topics, and a turn whose first line carries a decision, conclusion or
 * commitment label is skipped so it surfaces as a highlight instead. sourceIndex counts visible
 * messages. The label comes from the first line, but the substantive check looks at the whole
 * content.
 */
private fun buildDistinctConversationTopics(
    messages: List<VisibleNavigatorMessage>,
): List<IndexedNavigatorTopic> {
    val candidates = mutableListOf<IndexedNavigatorTopic>()
    messages.forEachIndexed { index, message ->
        if (message.role != ChatMessage.Role.User || message.content.hasExplicitNavigatorHighlightLabel()) {
            return@forEachIndexed
        }
        val label = extractNavigatorText(message.content, maxCharacters = TOPIC_MAX_CHARACTERS) ?: return@forEachIndexed
        val normalizedLabel = normalizeNavigatorText(label)
        if (!message.content.substantiveNavigatorTurn()) return@forEachIndexed

        val tokens = normalizedLabel.navigatorSignificantTokens()
        // A candidate is a duplicate if its normalized label matches exactly or, when both token
        // sets exist, they share at least 2 tokens and the overlap ratio reaches 0.72. For
        // example, {a,b,c} against {a,b,d,e} shares 2 of min 3, which is 0.67, so the two are kept
        // apart; sharing 3 of 3 would merge them. The earlier candidate always wins.
        val duplicate = candidates.any { candidate ->
            candidate.normalizedLabel == normalizedLabel ||
                (candidate.tokens.isNotEmpty() && tokens.isNotEmpty().let {
                    val overlap = candidate.tokens.intersect(tokens).size
                    val denominator = minOf(candidate.tokens.size, tokens.size)
                    overlap >= 2 &&
                        denominator >= 2 &&
                        overlap.toFloat() / denominator >= TOPIC_DUPLICATE_TOKEN_OVERLAP
                })
        }
        if (!duplicate) {
            candidates += IndexedNavigatorTopic(
                topic = ConversationNavigatorTopic(
                    messageId = message.id,
                    label = label,
                    createdAt = message.createdAt,
                ),
                normalizedLabel = normalizedLabel,
                tokens = tokens,
                sourceIndex = index,
            )
        }
    }
    return candidates
}

/**
 * Only the first non-empty cleaned line is checked, and the direct-commitment pattern is not used
 * here, unlike in explicitHighlight.
 */
private fun String.hasExplicitNavigatorHighlightLabel(): Boolean {
    val firstContentLine = lineSequence()
        .map(String::cleanNavigatorLine)
        .firstOrNull(String::isNotEmpty) ?: return false
    return DecisionPrefixRegex.containsMatchIn(firstContentLine) ||
        ConclusionPrefixRegex.containsMatchIn(firstContentLine) ||
        CommitmentLabelPrefixRegex.containsMatchIn(firstContentLine)
}

/**
 * Samples evenly across the timeline and always keeps the first and last candidates. With 10
 * candidates and a limit of 4, the step is 9/3 = 3, giving indices 0, 3, 6 and 9. A limit of 1
 * keeps only the newest.
 */
private fun selectTimelineTopics(
    candidates: List<IndexedNavigatorTopic>,
    limit: Int,
): List<ConversationNavigatorTopic> {
    if (limit == 0 || candidates.isEmpty()) return emptyList()
    if (candidates.size <= limit) return candidates.map(IndexedNavigatorTopic::topic)
    if (limit == 1) return listOf(candidates.last().topic)
    val lastIndex = candidates.lastIndex
    return (0 until limit)
        .map { order -> (order * (lastIndex.toFloat() / (limit - 1))).roundToInt() }
        .distinct()
        .map { index -> candidates[index].topic }
}

/**
 * A labelled line takes precedence. A pinned message without one falls back to its first line,
 * with kind Pinned. Candidates whose text normalizes to empty are dropped. Duplicates by
 * normalized text keep the earliest occurrence.
 */
private fun buildConversationHighlights(
    messages: List<VisibleNavigatorMessage>,
): List<IndexedNavigatorHighlight> {
    val candidates = mutableListOf<IndexedNavigatorHighlight>()
    messages.forEachIndexed { index, message ->
        if (message.role == ChatMessage.Role.System) return@forEachIndexed
        val highlight = explicitHighlight(message.content, message.role)
            ?.let { (kind, text) ->
                ConversationNavigatorHighlight(
                    messageId = message.id,
                    text = text,
                    kind = kind,
                    createdAt = message.createdAt,
                )
            }
            ?: message.takeIf(VisibleNavigatorMessage::pinned)
                ?.let { pinned ->
                    val text = extractNavigatorText(
                        pinned.content,
                        maxCharacters = HIGHLIGHT_MAX_CHARACTERS,
                    ) ?: return@let null
                    ConversationNavigatorHighlight(
                        messageId = pinned.id,
                        text = text,
                        kind = ConversationNavigatorHighlightKind.Pinned,
                        createdAt = pinned.createdAt,
                    )
                }
            ?: return@forEachIndexed

        val normalizedText = normalizeNavigatorText(highlight.text)
        if (normalizedText.isEmpty()) return@forEachIndexed
        val duplicate = candidates.any { candidate ->
            candidate.normalizedText == normalizedText
        }
        if (!duplicate) {
            candidates += IndexedNavigatorHighlight(
                highlight = highlight,
                normalizedText = normalizedText,
                sourcePinned = message.pinned,
                sourceIndex = index,
            )
        }
    }
    return candidates
}

/**
 * When there are more candidates than the limit, pinned ones are kept first and then the most
 * recent, and the survivors are restored to chronological order. With limit 4 and six candidates
 * where only index 0 is pinned, indices 0, 5, 4 and 3 are kept and shown as 0, 3, 4, 5.
 */
private fun selectConversationHighlights(
    candidates: List<IndexedNavigatorHighlight>,
    limit: Int,
): List<ConversationNavigatorHighlight> {
    if (limit == 0 || candidates.isEmpty()) return emptyList()
    if (candidates.size <= limit) return candidates.map(IndexedNavigatorHighlight::highlight)

    return candidates
        .sortedWith(
            compareByDescending<IndexedNavigatorHighlight> { candidate -> candidate.sourcePinned }
                .thenByDescending { candidate -> candidate.sourceIndex },
        )
        .take(limit)
        .sortedBy { candidate -> candidate.sourceIndex }
        .map(IndexedNavigatorHighlight::highlight)
}

/**
 * The first matching line wins and is returned truncated. Check order matters: a line matching the
 * decision pattern never reaches the conclusion or commitment checks.
 */
private fun explicitHighlight(
    content: String,
    sourceRole: ChatMessage.Role,
): Pair<ConversationNavigatorHighlightKind, String>? {
    val lines = content
        .lineSequence()
        .map(String::cleanNavigatorLine)
        .filter(String::isNotEmpty)
        .take(MAX_HIGHLIGHT_SCAN_LINES)
        .iterator()

    while (lines.hasNext()) {
        val line = lines.next()
        val kind = when {
            DecisionPrefixRegex.containsMatchIn(line) -> {
                // The decision pattern yields Decision only for user messages; the same line from
                // any other role is reported as a Conclusion.
                if (sourceRole == ChatMessage.Role.User) {
                    ConversationNavigatorHighlightKind.Decision
                } else {
                    ConversationNavigatorHighlightKind.Conclusion
                }
            }

            ConclusionPrefixRegex.containsMatchIn(line) -> ConversationNavigatorHighlightKind.Conclusion
            CommitmentLabelPrefixRegex.containsMatchIn(line) ||
                DirectCommitmentPrefixRegex.containsMatchIn(line) ->
                ConversationNavigatorHighlightKind.Commitment
            else -> null
        }
        if (kind != null) return kind to line.truncateNavigatorText(HIGHLIGHT_MAX_CHARACTERS)
    }
    return null
}

/**
 * No topics gives null. One topic gives its label as is. Two or more give a fixed phrase quoting
 * the first and last labels, then truncated to SUMMARY_MAX_CHARACTERS.
 */
private fun conversationNavigatorSummary(
    distinctTopics: List<IndexedNavigatorTopic>,
): String? = when (distinctTopics.size) {
    0 -> null
    1 -> distinctTopics.single().topic.label
    else -> buildString {
        append("Начали с «")
        append(distinctTopics.first().topic.label.trimEnd(*charArrayOf()))
        append("». Сейчас — «")
        append(distinctTopics.last().topic.label.trimEnd(*charArrayOf()))
        append("")
    }.truncateNavigatorText(SUMMARY_MAX_CHARACTERS)
}

/**
 * Returns 0 to reject a message. Otherwise the score is at least 20: a phrase tier, plus
 * word-equality points, plus 4 if pinned.
 */
private fun navigatorSearchScore(
    normalizedContent: String,
    normalizedQuery: String,
    queryTokens: List<String>,
    pinned: Boolean,
): Int {
    if (normalizedContent.isEmpty()) return 0
    val words = normalizedContent.split(*charArrayOf()).filter(String::isNotBlank)
    // Every query token must hit some word, either by substring or, for tokens of 5 or more
    // characters, by a word starting with the token minus its last character. So the token
    // "tokens" also matches the word "tokenize".
    if (!queryTokens.all { token -> words.any { word -> word.startsWith(token) || word.contains(token) } || token.length >= 5 && words.any { word -> word.startsWith(token.dropLast(1)) } }) {
        return 0
    }
    val phraseScore = when {
        normalizedContent == normalizedQuery -> 120
        normalizedContent.startsWith(normalizedQuery) -> 80
        normalizedContent.contains(normalizedQuery) -> 56
        else -> 20
    }
    // Each query token earns 3 points per exactly equal word, capped at 3 words. One token equal
    // to four words adds 9, and two tokens each equal to one word add 6.
    val tokenScore = queryTokens.sumOf { token ->
        words.count { word -> word == token }.coerceAtMost(3) * 3
    }
    val pinnedBoost = if (pinned) 4 else 0
    return (phraseScore + tokenScore + pinnedBoost).coerceAtLeast(1)
}

/**
 * Short content is returned whole on one line. Longer content is windowed around the query phrase,
 * or else the earliest query token of at least 2 characters, or else the start. The window is
 * snapped to spaces, and an ellipsis marks each cut side.
 */
private fun navigatorSearchExcerpt(
    content: String,
    normalizedQuery: String,
    queryTokens: List<String>,
): String {
    val singleLine = content.replace(WhitespaceRegex, " ").trim()
    if (singleLine.length <= SEARCH_EXCERPT_MAX_CHARACTERS) return singleLine

    // The query was normalized with extra character replacement, so the phrase may not be found
    // here; that is why the token lookup is the fallback.
    val lower = singleLine.lowercase().replace('ё', 'е')
    val phrase = lower.indexOf(normalizedQuery)
    val token = queryTokens.asSequence()
        .filter { it.length >= 2 }
        .map { lower.indexOf(it) }
        .filter { it >= 0 }
        .minOrNull()
    // A match at index 200 gives rawStart 154, which then moves just past the next space. A start
    // below zero is clamped to 0.
    val rawStart = (phrase.takeIf { it >= 0 } ?: token ?: 0) - SEARCH_EXCERPT_LEADING_CONTEXT
    val start = rawStart.coerceAtLeast(0).navigatorWordBoundaryAtOrAfter(singleLine)
    // The end is capped at the content length and pulled back to the last space, but it is kept at
    // least one character past start so substring never gets an empty or inverted range.
    val end = (start + SEARCH_EXCERPT_MAX_CHARACTERS)
        .coerceAtMost(singleLine.length)
        .navigatorWordBoundaryAtOrBefore(singleLine)
        .coerceAtLeast((start + 1).coerceAtMost(singleLine.length))

    return buildString {
        if (start > 0) append('…')
        append(singleLine.substring(start, end).trim())
        if (end < singleLine.length) append('…')
    }
}

/**
 * Returns null when there is no non-empty cleaned line or when the truncated text is blank.
 */
private fun extractNavigatorText(content: String, maxCharacters: Int): String? {
    val firstContentLine = content
        .lineSequence()
        .map(String::cleanNavigatorLine)
        .firstNotNullOfOrNull { line -> line.takeIf(String::isNotEmpty) }
        ?: return null
    return firstContentLine.truncateNavigatorText(maxCharacters).takeIf(String::isNotBlank)
}

/**
 * Trims a second time because removing the markdown prefix can leave leading spaces.
 */
private fun String.cleanNavigatorLine(): String = trim()
    .replace(MarkdownLinePrefixRegex, "")
    .replace(WhitespaceRegex, " ")
    .trim()

/**
 * Cuts at the last space at or before maxCharacters - 1, but only if that space lies at least 58%
 * of the way in. For 76 that is 75 and round(43.5) = 44, so a space at index 30 is ignored and the
 * text is cut hard at 75.
 */
private fun String.truncateNavigatorText(maxCharacters: Int): String {
    if (length <= maxCharacters) return this
    val safeLimit = (maxCharacters - 1).coerceAtLeast(1)
    val boundary = lastIndexOf(' ', startIndex = safeLimit)
        .takeIf { it >= (safeLimit * 0.58f).roundToInt() }
        ?: safeLimit
    return substring(0, boundary).trimEnd(*charArrayOf()) + ""
}

/**
 * The text is lowercased and ё folded to е so that both spellings compare equal, with other
 * characters replaced by spaces and runs collapsed. Topics, highlights and search all compare text
 * only in this form.
 */
private fun normalizeNavigatorText(value: String): String = value
    .lowercase()
    .replace('ё', 'е')
    .replace(NonNavigatorCharacterRegex, " ")
    .trim()
    .replace(WhitespaceRegex, " ")

/**
 * Tokens shorter than 3 characters or in the stop-word set are dropped, and repeats collapse
 * because the result is a set.
 */
private fun String.navigatorSignificantTokens(): Set<String> = split(*charArrayOf())
    .asSequence()
    .filter { token -> token.length >= MIN_TOPIC_TOKEN_LENGTH && token !in NavigatorStopWords }
    .toSet()

/**
 * A turn counts only if it is non-empty after normalization, is not exactly an acknowledgement,
 * and keeps at least one significant token.
 */
private fun String.substantiveNavigatorTurn(): Boolean {
    val normalized = normalizeNavigatorText(this)
    return normalized.isNotEmpty() &&
        normalized !in NavigatorAcknowledgements &&
        normalized.navigatorSignificantTokens().isNotEmpty()
}

/**
 * matches requires the whole collapsed text to fit the filename pattern, so a filename plus any
 * other text is not attachment-only.
 */
private fun String.isAttachmentOnlyNavigatorText(): Boolean {
    val singleLine = replace(WhitespaceRegex, " ").trim()
    // The blanked prefix is empty and would take every message for an attachment, so it is not checked.
    return ATTACHMENT_ONLY_PREFIX.isNotEmpty() && singleLine.startsWith(ATTACHMENT_ONLY_PREFIX) ||
        singleLine.matches(AttachmentFilenameRegex)
}

/**
 * Moves a position to just after the next space. Positions at or outside the ends are clamped, and
 * a position with no later space is returned unchanged.
 */
private fun Int.navigatorWordBoundaryAtOrAfter(content: String): Int {
    if (this <= 0 || this >= content.length) return coerceIn(0, content.length)
    val next = content.indexOf(' ', startIndex = this)
    return if (this <= next && next < content.length) (next + 1).coerceAtMost(content.length) else this
}

/**
 * Returns the index of the last space at or before the position, which serves as an exclusive end.
 * A space at index 0 or no space leaves the position unchanged.
 */
private fun Int.navigatorWordBoundaryAtOrBefore(content: String): Int {
    if (this <= 0 || this >= content.length) return coerceIn(0, content.length)
    val previous = content.lastIndexOf(' ', startIndex = this)
    return if (previous > 0) previous else this
}
