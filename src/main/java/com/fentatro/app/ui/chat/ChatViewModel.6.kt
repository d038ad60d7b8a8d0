/*
 * Helpers behind the chat screen's state. They pull a start time out of calendar tool arguments,
 * flag user text that may be worth remembering, and keep transient messages ordered by creation
 * time. They also rebuild web-search panels for the messages on screen and reduce a ChatUiState to
 * a single response-progress stage. Each function is pure: it reads its inputs and returns a new
 * value or a `copy` of the state.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatResponseProgressStage
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.fentatro.app.util.platformRegex
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZonedDateTime

/**
 * Returns null when none of the keys is present or no value parses.
 */
internal fun calendarToolStartMillis(args: Map<String, String>): Long? {
    // The first key whose non-blank value parses as a timestamp wins.
    return listOf(
        "timeISO",
        "time_iso",
        "startISO",
        "start_iso",
        "start",
        "startDate",
        "start_date",
        "datetime",
        "dateTime",
        "dueISO",
        "due_iso",
        "due"
    )
        .firstNotNullOfOrNull { key ->
            args[key]?.takeIf { it.isNotBlank() }?.parseCalendarIsoMillis()
        }
}

/**
 * Tries Instant, then ZonedDateTime, then OffsetDateTime, and runCatching swallows each parse
 * failure. A value with no zone or offset, such as a bare local date-time, fails all three and
 * gives null.
 */
private fun String.parseCalendarIsoMillis(): Long? {
    return runCatching { Instant.parse(this).toEpochMilli() }.getOrNull()
        ?: runCatching { ZonedDateTime.parse(this).toInstant().toEpochMilli() }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(this).toInstant().toEpochMilli() }.getOrNull()
}

/**
 * Both deadlines are fixed offsets from receipt: a message received at 1000 ms gets 25000 and
 * 30000.
 */
internal fun calendarClientToolDeadlines(receivedAtMillis: Long): CalendarClientToolDeadlines {
    return CalendarClientToolDeadlines(
        receivedAtMillis + 24_000L,
        receivedAtMillis + 29_000L
    )
}

/**
 * Blank input returns false. Otherwise any one substring or regex hit returns true. The regex
 * allows up to 48 characters between the possessive word and the stem that follows it.
 */
internal fun shouldPromptForMemoryReview(text: String): Boolean {
    val normalized = text.trim().lowercase()
    if (normalized.isBlank()) return false
    return normalized.contains("запомни") ||
        normalized.contains("запомните") ||
        normalized.contains("сохрани в памяти") ||
        normalized.contains("сохраните в памяти") ||
        normalized.contains("помни, что") ||
        platformRegex("(?u)\\b(?:мой|моя|моё|мое|мои)\\b.{0,48}\\bлюбим\\p{L}*|\\bя\\s+(?:очень\\s+)?(?:люблю|предпочитаю)\\b").containsMatchIn(normalized) ||
        normalized.contains("меня зовут ") ||
        normalized.contains("я живу ") ||
        normalized.contains("я работаю ") ||
        normalized.contains("мой день рождения") ||
        normalized.contains("моя дата рождения")
}

internal fun hasRenderableAssistantPayload(
    content: String,
    imageUrl: String?,
    videoUrl: String?,
    isGeneratingMedia: Boolean,
    hasPendingAsyncGeneration: Boolean
): Boolean {
    // Whitespace-only content with no image, no video and both flags false is not renderable.
    return content.isNotBlank() ||
        !imageUrl.isNullOrBlank() ||
        !videoUrl.isNullOrBlank() ||
        isGeneratingMedia ||
        hasPendingAsyncGeneration
}

internal fun terminalGenerationMediaType(
    initialType: GeneratedMediaType,
    terminalKind: String?
): GeneratedMediaType {
    // Null becomes empty, and hyphens and spaces become underscores, so "Image-Edit" turns into
    // "image_edit".
    val kind = terminalKind.orEmpty().trim().lowercase().replace('-', '_').replace(' ', '_')
    // Video is checked first, so a kind containing both "video" and "image" maps to Video. A null
    // or unmatched kind keeps initialType.
    return when {
        "video" in kind -> GeneratedMediaType.Video
        "image" in kind || kind == "meme" -> GeneratedMediaType.Image
        else -> initialType
    }
}

internal fun upsertTransientMessage(
    messages: List<ChatMessage>,
    message: ChatMessage
): List<ChatMessage> {
    val existingIndex = messages.indexOfFirst { it.id == message.id }
    // Replace in place only when the id occurs once, the list is sorted and the message still fits
    // between its neighbours; otherwise rebuild the list sorted by creation time.
    if (existingIndex >= 0 && messages.indexOfLast { it.id == message.id } == existingIndex) {
        // Scans the whole list, so one out-of-order pair anywhere forces the rebuild below.
        val alreadyOrdered = messages.zipWithNext().all { (left, right) -> left.createdAt <= right.createdAt }
        val previous = messages.getOrNull(existingIndex - 1)
        val next = messages.getOrNull(existingIndex + 1)
        val remainsInsideNeighbors =
            (previous == null || previous.createdAt <= message.createdAt) &&
                (next == null || message.createdAt < next.createdAt)
        if (alreadyOrdered && remainsInsideNeighbors) {
            return messages.toMutableList().apply {
                this[existingIndex] = message
            }.takeIf { it[existingIndex] != messages[existingIndex] } ?: messages
        }
    }
    // Drops every copy of the id before appending. sortedBy is stable, so the new message lands
    // after any messages with the same createdAt.
    return (messages.filterNot { it.id == message.id } + message)
        .sortedBy { it.createdAt }
}

internal fun ChatUiState.withBackgroundGenerationQueued(): ChatUiState {
    // Only error, retry, web-search status and tool statuses are reset; every other field carries
    // over.
    return copy(
        error = null,
        retryAvailable = false,
        webSearchStatus = WebSearchUiStatus.Idle,
        toolStatuses = emptyMap(),
    )
}

fun ChatUiState.withStreamFailure(
    message: String,
    retryAvailable: Boolean
): ChatUiState = copy(
    error = message,
    retryAvailable = retryAvailable,
    webSearchStatus = if (webSearchEnabled) WebSearchUiStatus.Error else WebSearchUiStatus.Idle,
    toolStatuses = emptyMap(),
)

internal fun ChatMessage.persistedWebSearchPanelOrNull(): WebSearchPanel? {
    val query = webSearchQuery.orEmpty().trim()
    // A whitespace-only query with no sources and no image counts as nothing to show.
    if (query.isBlank() && webSearchSources.isEmpty() && webSearchImage == null) return null
    return WebSearchPanel(
        messageId = id,
        query = query,
        sources = webSearchSources,
        image = webSearchImage
    ).sanitizedForStoppedMessage(this)
}

internal fun persistedWebSearchPanels(messages: List<ChatMessage>): Map<String, WebSearchPanel> {
    // If ids repeat, toMap keeps the panel of the last message with that id.
    return messages.mapNotNull { message ->
        message.persistedWebSearchPanelOrNull()?.let { panel ->
            message.id to panel
        }
    }.toMap()
}

internal fun mergeWebSearchPanelsForVisibleMessages(
    messages: List<ChatMessage>,
    currentPanels: Map<String, WebSearchPanel>
): Map<String, WebSearchPanel> {
    val messagesById = messages.associateBy { it.id }
    // Drops panels whose message is no longer in the list and re-sanitizes the rest against the
    // current message.
    val currentPanelsForDisplayedMessages = currentPanels.mapNotNull { (messageId, panel) ->
        messagesById[messageId]
            ?.let { message -> panel.sanitizedForStoppedMessage(message) }
            ?.let { sanitizedPanel -> messageId to sanitizedPanel }
    }.toMap()
    // On a shared id the right-hand map wins, so current panels override the ones rebuilt from
    // persisted fields.
    return persistedWebSearchPanels(messages) + currentPanelsForDisplayedMessages
}

internal fun ChatUiState.responseProgressStage(): ChatResponseProgressStage? {
    // The last assistant message is used even when it is not streaming.
    val activeMessage = messages.lastOrNull { it.role == ChatMessage.Role.Assistant }
    val generationMessage = activeMessage?.takeIf { it.isGeneratingMedia }
    val activeToolStatus = if (sending) {
        toolStatuses.values.any { !it.done }
    } else {
        false
    }
    // Order decides the stage. Uploading beats everything, and media creation shows even when not
    // sending. Tools, search, typing and thinking apply only while sending.
    return when {
        uploading -> ChatResponseProgressStage.Uploading
        generationMessage?.generatedMediaType == GeneratedMediaType.Video ->
            ChatResponseProgressStage.CreatingVideo
        generationMessage != null -> ChatResponseProgressStage.CreatingImage
        activeToolStatus -> ChatResponseProgressStage.Working
        sending && webSearchStatus == WebSearchUiStatus.Searching -> ChatResponseProgressStage.Searching
        // Sending, with a streaming assistant message and non-blank content and no active tool or
        // search, gives Typing.
        sending && activeMessage?.streaming == true && activeMessage.content.isNotBlank() -> ChatResponseProgressStage.Typing
        sending && detailedAnswerEnabled -> ChatResponseProgressStage.DetailedThinking
        sending -> ChatResponseProgressStage.Thinking
        else -> null
    }
}

internal fun shouldRecoverResponseProgressAfterOwnerCleared(stage: ChatResponseProgressStage?): Boolean {
    // True for every non-null stage except the two media-creation stages.
    return stage != null &&
        stage != ChatResponseProgressStage.CreatingImage &&
        stage != ChatResponseProgressStage.CreatingVideo
}
