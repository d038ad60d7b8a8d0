package com.fentatro.app.ui.chat

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.theme.FentatroMotion

import java.time.ZoneId

/**
 * Renders one chat list row, with its neighbours, tool statuses, ratings and panels, from state
 * snapshots taken by the caller.
 */
private class ChatMessageItemContent(
    private val items: List<ChatMessage>,
    private val activeSessionId: String,
    private val messages: List<ChatMessage>,
    private val dateZone: ZoneId,
    private val activeMediaGenerationMessageId: String?,
    private val displaySnapshot: ChatDisplaySnapshot,
    private val toolStatuses: Map<String, ToolStatus>,
    private val sending: Boolean,
    private val reduceAnimations: Boolean,
    private val enteringMessageIds: Set<String>,
    private val mediaGenerationProgressState: State<MediaGenerationProgressState?>,
    private val conversationSpansMultipleDays: Boolean,
    private val todayEpochDay: Long,
    private val activeDocumentTypeLabel: String?,
    private val webSearchPanels: Map<String, WebSearchPanel>,
    private val aiResponseRatings: Map<String, AiResponseRating>,
    private val expandedSourcesMessageId: MutableState<String?>,
    private val hiddenNewsPreviewMessageIds: MutableState<Set<String>>,
    private val jumpHighlight: ChatJumpHighlight,
    private val onOpenStudyCourse: (courseId: String, message: ChatMessage) -> Unit,
    private val documentTurnStatuses: Map<String, ChatDocumentTurnStatus>,
    private val pdfCitationSources: Map<String, ChatPdfCitationSource>,
    private val onOpenPdfCitation: (ChatPdfCitationSource) -> Unit,
    private val onOpenDocument: (String) -> Unit,
    private val viewModel: ChatViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index]
        val messageId = message.id
        val messageSessionId = message.sessionId ?: activeSessionId
        // Messages without a session id are rated under the active session.
        val ratingStateKey = aiResponseRatingStateKey(messageId, messageSessionId)
        // Neighbours come from `messages` at the same index as `items`, so both lists must share
        // one order. getOrNull gives null at either end.
        val previousMessage = messages.getOrNull(index - 1)
        val nextMessage = messages.getOrNull(index + 1)
        val isGroupedWithPrevious = areChatMessagesGrouped(previousMessage, message, dateZone)
        // With no next message, the row is never grouped with a following one.
        val isGroupedWithNext = nextMessage?.let { areChatMessagesGrouped(message, it, dateZone) } == true
        val isActiveMediaGenerationMessage = messageId == activeMediaGenerationMessageId
        val mediaGenerationForMessage = if (isActiveMediaGenerationMessage) {
            // takeIf drops progress that belongs to a different message. The state is read only
            // for the active media message.
            mediaGenerationProgressState.value?.takeIf { it.messageId == messageId }
        } else {
            null
        }
        val isActiveAssistantMessage = message.id == displaySnapshot.activeAssistantMessageId
        val activeToolStatusesForMessage = activeToolStatusesForTimeline(
            toolStatuses = toolStatuses,
            canAttach = isActiveAssistantMessage,
            sending = sending,
        )
        // Only ids in enteringMessageIds fade in, over 220 ms. Any other row gets 0, so fadeInSpec
        // is null and the row appears without a fade.
        val entryAnimationMs = if (message.id in enteringMessageIds) 220 else 0
        // With reduced animations animateItem is skipped entirely, so rows also vanish without the
        // 120 ms fade-out.
        val itemModifier = if (reduceAnimations) {
            Modifier.fillMaxWidth()
        } else {
            with(scope) {
                Modifier.fillMaxWidth().animateItem(
                    fadeInSpec = if (entryAnimationMs > 0) {
                        tween(entryAnimationMs, easing = FentatroMotion.standardEasing)
                    } else {
                        null
                    },
                    // No placement animation; only fade in/out.
                    placementSpec = null,
                    fadeOutSpec = tween(120, easing = FentatroMotion.exitEasing),
                )
            }
        }
        Column(
            modifier = itemModifier.padding(
                top = chatMessageTopPaddingDp(isGroupedWithPrevious = isGroupedWithPrevious).dp,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val previousCreatedAt = previousMessage?.createdAt
            // The placeholder shows only while the active assistant reply has no text, no tool
            // status and no media generation.
            val showThinkingPlaceholder = sending &&
                isActiveAssistantMessage &&
                message.content.isBlank() &&
                activeToolStatusesForMessage.isEmpty() &&
                !message.isGeneratingMedia
            ChatMessageListItem(
                message = message,
                mediaGeneration = mediaGenerationForMessage,
                previousMessageCreatedAt = previousCreatedAt,
                showDaySeparatorsInConversation = conversationSpansMultipleDays,
                isGroupedWithPrevious = isGroupedWithPrevious,
                isGroupedWithNext = isGroupedWithNext,
                todayEpochDay = todayEpochDay,
                dateZone = dateZone,
                activeToolStatuses = activeToolStatusesForMessage,
                showThinkingPlaceholder = showThinkingPlaceholder,
                activeDocumentTypeLabel = if (isActiveAssistantMessage) activeDocumentTypeLabel else null,
                canRegenerate = !sending && message.id == displaySnapshot.lastMessageId && message.role == ChatMessage.Role.Assistant,
                webSearchPanel = webSearchPanels[message.id],
                aiResponseRatingState = aiResponseRatings[ratingStateKey],
                sending = sending,
                isTypingAssistant = isActiveAssistantMessage,
                sourcesExpanded = expandedSourcesMessageId.value == message.id,
                onToggleSources = remember(expandedSourcesMessageId, message) {
                    { expanded: Boolean ->
                        expandedSourcesMessageId.value = if (expanded) message.id else null
                    }
                },
                newsPreviewRequestText = displaySnapshot.newsRequestTextByAssistantMessageId[message.id],
                newsPreviewHidden = message.id in hiddenNewsPreviewMessageIds.value,
                highlightMessageIndex = generationFor(jumpHighlight, message.id),
                highlightScopePhrase = searchQueryFor(jumpHighlight, message.id),
                onNewsPreviewDismiss = remember {
                    { dismissedMessageId: String ->
                        hiddenNewsPreviewMessageIds.value = hiddenNewsPreviewMessageIds.value + dismissedMessageId
                    }
                },
                onOpenStudyCourse = remember(onOpenStudyCourse, message) {
                    { courseId: String -> onOpenStudyCourse(courseId, message) }
                },
                documentTurnStatus = documentTurnStatuses[message.id],
                pdfCitationSource = pdfCitationSources[message.id],
                onOpenPdfCitation = onOpenPdfCitation,
                onOpenDocument = onOpenDocument,
                viewModel = viewModel,
            )
        }
    }
}
