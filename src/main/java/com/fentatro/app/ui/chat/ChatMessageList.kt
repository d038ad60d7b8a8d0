/*
 * Renders a chat conversation as one lazy list and decides, for each message, which decorations
 * surround its bubble. ChatMessageLazyColumn derives list-wide data from the display snapshot once
 * per relevant change: document turn statuses, PDF citation sources, whether dates span several
 * days, and which ids skip entry animation. It then emits optional welcome, banner and
 * branch-origin items, one ChatMessageListItem per message, a retry card and a reserve spacer.
 * ChatMessageListItem stacks a date divider, tool-call card, hero image or news digest, bubble,
 * sources card, rating actions and follow-up chips, each gated by its own condition. The single
 * expanded-sources message id lives in the column and reaches items as a boolean plus a toggle
 * callback, while user actions go straight to ChatViewModel.
 */
package com.fentatro.app.ui.chat

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.features.chatFeatureKindFromStorage
import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.data.features.shieldInputKindFromStorage
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.softNeumorphicSurface
import java.time.LocalDate
import java.time.ZoneId

/**
 * Content types follow message role, so LazyColumn only reuses an item's composition for another
 * message of the same role; the when covers all three roles without an else branch.
 */
internal fun ChatMessage.chatListContentType(): ChatListContentType = when (role) {
    ChatMessage.Role.User -> ChatListContentType.UserMessage
    ChatMessage.Role.Assistant -> ChatListContentType.AssistantMessage
    ChatMessage.Role.System -> ChatListContentType.SystemMessage
}

/**
 * Returns progress only when this item is the active media message and the progress value itself
 * names the same message. For example, messageId "a", activeMessageId "a" and progress.messageId
 * "b" yields null.
 */
internal fun chatMediaGenerationProgressForItem(
    messageId: String,
    activeMessageId: String?,
    progress: () -> MediaGenerationProgressState?,
): MediaGenerationProgressState? {
    // The id check runs before the lambda, so only the active item's composition reads the
    // progress State and is recomposed when it changes.
    if (messageId != activeMessageId) return null
    // The second check drops progress that still refers to a different message than the active id.
    return progress()?.takeIf { it.messageId == messageId }
}

/**
 * Builds the message list, feeding per-message slices of shared maps to each item by message id.
 * Tool statuses and the document type label go only to the active assistant message.
 */
@Composable
internal fun ChatMessageLazyColumn(
    listState: LazyListState,
    displaySnapshot: ChatDisplaySnapshot,
    activeMediaMessageId: String?,
    activeDigestRequest: String?,
    mediaGenerationProgressState: State<MediaGenerationProgressState?>,
    showWelcome: Boolean,
    privateMode: Boolean,
    hideNewChatWelcome: Boolean,
    agentContext: AgentChatContext?,
    todayEpochDay: Long,
    dateZone: ZoneId,
    sending: Boolean,
    toolStatuses: Map<String, ToolStatus>,
    webSearchPanels: Map<String, WebSearchPanel>,
    aiResponseRatings: Map<String, AiResponseRating>,
    errorMessage: String?,
    canRetry: Boolean,
    canContinue: Boolean,
    bottomPadding: Dp,
    topPadding: Dp = 16.dp,
    responseReserveHeight: Dp,
    listResetKey: Any?,
    branchOrigin: ChatBranchOrigin? = null,
    onOpenBranchParent: (String) -> Unit = {},
    onOpenStudyCourse: (ChatMessage, GeneratedStudyCourse) -> Unit = { _, _ -> },
    onOpenDocumentAttachment: (ChatDocumentAttachmentPresentation) -> Unit = {},
    onOpenPdfCitation: (ChatPdfCitation) -> Unit = {},
    jumpHighlight: ChatJumpHighlight? = null,
    viewportReady: Boolean = true,
    viewModel: ChatViewModel,
) {
    val messages = displaySnapshot.messages
    // Recomputed when messages, sending or errorMessage change, and looked up per item by message
    // id.
    val chatDocumentTurnStatuses = remember(messages, sending, errorMessage) {
        chatDocumentTurnStatuses(messages, sending, errorMessage)
    }
    // Depends only on the message list, so streaming flags and errors do not recompute it.
    val pdfCitationSources = remember(messages) {
        chatPdfCitationSources(messages)
    }
    val reduceAnimations = LocalReduceAnimations.current
    // Keyed on the reset key, message count, first and last timestamps and zone rather than the
    // whole list, so content updates during streaming do not recompute it.
    val conversationSpansMultipleDays = remember(
        listResetKey,
        messages.size,
        messages.firstOrNull()?.createdAt,
        messages.lastOrNull()?.createdAt,
        dateZone,
    ) {
        // The timestamps are mapped lazily, without building an intermediate list.
        chatSpansMultipleDays(messages.asSequence().map { it.createdAt }.asIterable(), dateZone)
    }
    val messageIds = displaySnapshot.messageIds
    // One registry per listResetKey, seeded with the ids present when that key first appears.
    val messageEntryRegistry = remember(listResetKey) {
        ChatMessageEntryRegistry(messageIds)
    }
    // Ids returned here are treated as already on screen when the list was set up, and their items
    // render without entry animation.
    val initialMessageEntryIds = remember(listResetKey, messageIds) {
        messageEntryRegistry.consume(messageIds)
    }
    val animatedEntryIds = remember { mutableStateOf(emptySet<String>()) }
    // Only the last user message is considered, and a new user turn changes this id, which resets
    // the expanded sources below.
    val lastUserMessageId = messages.lastOrNull { it.role == ChatMessage.Role.User }?.id
    val activeAssistantMessageId =
        displaySnapshot.activeAssistantMessageId
    // Keyed on the active id, the last user id and the message count, so the label is refreshed
    // per turn rather than per streamed token.
    val activeChatDocumentTypeLabel = remember(activeAssistantMessageId, lastUserMessageId, messages.size) {
        chatDocumentTypeLabelForAssistant(messages, displaySnapshot.activeAssistantMessageId)
    }
    // Expanded sources reset whenever a new user turn starts.
    var expandedSourcesMessageId by remember(lastUserMessageId) { mutableStateOf<String?>(null) }
    // Also collapses sources whenever a send starts, including sends that leave the last user
    // message id unchanged and so do not reset the remember key.
    LaunchedEffect(sending) { if (sending) expandedSourcesMessageId = null }

    // When the viewport is not ready, alpha 0 hides the list while it is still laid out and
    // measured with the same listState.
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxSize()
            .then(if (shouldApplyChatViewportConcealmentLayer(viewportReady)) Modifier.alpha(0f) else Modifier)
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = topPadding, bottom = bottomPadding),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // Only one header item appears, checked in order. The full welcome needs a non-private,
        // non-hidden, agentless and non-branch chat. Private mode gets its own welcome when
        // showWelcome is set and the banner otherwise. For example, showWelcome true with an
        // agentContext outside private mode shows no header.
        if (showWelcome && !privateMode && !hideNewChatWelcome && agentContext == null && branchOrigin == null) {
            item("new-chat-welcome", contentType = ChatListContentType.NewChatWelcome) { NewChatWelcome() }
        } else if (showWelcome && privateMode) {
            item("private-chat-welcome", contentType = ChatListContentType.PrivateChatWelcome) { PrivateChatWelcome() }
        } else if (privateMode) {
            item("incognito-mode-banner", contentType = ChatListContentType.IncognitoBanner) { IncognitoBanner() }
        }

        if (branchOrigin != null) {
            // The key combines parent session and source message, so a different origin becomes a
            // new item instead of reusing the old one.
            item("branch-origin-${branchOrigin.parentSessionId}-${branchOrigin.sourceMessageId}", contentType = ChatListContentType.BranchOrigin) {
                BranchOriginCard(origin = branchOrigin, onClick = { onOpenBranchParent(branchOrigin.parentSessionId) })
            }
        }

        // Messages are keyed by id, so ids must be unique within the list, because LazyColumn
        // rejects duplicate keys.
        itemsIndexed(
            items = messages,
            key = { _, message -> message.id },
            contentType = { _, message -> message.chatListContentType() },
        ) { index, message ->
            val previousMessage = messages.getOrNull(index - 1)
            // Exactly one message can match the snapshot's active assistant id, and several
            // per-item inputs below depend on it.
            val isActiveAssistant = message.id == displaySnapshot.activeAssistantMessageId
            // A jump highlight applies only to the message it names. Its generation is passed as
            // the match index and its query as the search text.
            val messageHighlight = jumpHighlight?.takeIf { it.messageId == message.id }
            // The item is grouped with the previous message when their roles match. Follow-ups
            // show only on the last message while nothing is sending. Ratings are looked up by a
            // key combining message and session id.
            ChatMessageListItem(
                message = message,
                mediaGenerationProgress = chatMediaGenerationProgressForItem(message.id, activeMediaMessageId) {
                    mediaGenerationProgressState.value
                },
                previousCreatedAt = previousMessage?.createdAt,
                conversationSpansMultipleDays = conversationSpansMultipleDays,
                groupedWithPrevious = previousMessage?.role == message.role,
                entryAnimationEnabled = !reduceAnimations &&
                    message.id !in initialMessageEntryIds &&
                    message.id !in animatedEntryIds.value,
                todayEpochDay = todayEpochDay,
                dateZone = dateZone,
                activeToolStatuses = if (isActiveAssistant) toolStatuses else emptyMap(),
                sending = sending,
                documentTypeLabel = activeChatDocumentTypeLabel.takeIf { isActiveAssistant },
                showFollowUps = index == messages.lastIndex && !sending,
                webSearchPanel = webSearchPanels[message.id],
                aiResponseRating = aiResponseRatings[aiResponseRatingStateKey(message.id, message.sessionId)],
                isLatestMessage = index == messages.lastIndex,
                isActiveAssistant = isActiveAssistant,
                sourcesExpanded = expandedSourcesMessageId == message.id,
                onToggleSources = { expanded -> expandedSourcesMessageId = if (expanded) message.id else null },
                newsDigestRequest = if (isActiveAssistant) {
                    // The active assistant uses the digest request supplied by the caller, because
                    // its prompt may not yet be settled in the list.
                    activeDigestRequest
                } else {
                    // Other messages take the content of the nearest user message before them.
                    // subList excludes the current index, so the first message gets null. For
                    // example, with [user A, assistant, user B, assistant] the item at index 3
                    // gets B.
                    messages.subList(0, index).lastOrNull { it.role == ChatMessage.Role.User }?.content
                },
                newsDigestPending = isActiveAssistant && sending,
                highlightMatchIndex = messageHighlight?.generation,
                highlightQuery = messageHighlight?.searchQuery,
                onOpenDigestSources = { expandedSourcesMessageId = it },
                onOpenStudyCourse = { course -> onOpenStudyCourse(message, course) },
                documentTurnStatus = chatDocumentTurnStatuses[message.id],
                pdfCitationSource = pdfCitationSources[message.id],
                onOpenPdfCitation = onOpenPdfCitation,
                onOpenDocumentAttachment = onOpenDocumentAttachment,
                viewModel = viewModel,
            )
        }

        // The retry card follows all messages and wires its three actions to retry, continue and
        // dismiss on the view model.
        if (errorMessage != null) {
            item("chat-retry", contentType = ChatListContentType.Retry) {
                Column(modifier = Modifier.padding(top = 14.dp)) {
                    ChatRetryCard(
                        errorMessage,
                        canRetry,
                        canContinue,
                        viewModel::retryLastMessage,
                        viewModel::continueGeneration,
                        viewModel::dismissError,
                    )
                }
            }
        }

        // While a reply is being sent after at least one user message, a blank block of
        // responseReserveHeight is kept below the last message.
        if (sending && displaySnapshot.hasUserMessage) {
            item("response-stage-reserve", contentType = ChatListContentType.ResponseReserve) {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(responseReserveHeight),
                )
            }
        }
    }
}

/**
 * Shows the chat this one was branched from, with the parent title and a one-line source preview.
 * The card is clickable, announced as a button and styled brighter only when canOpenBranchParent
 * allows it.
 */
@Composable
private fun BranchOriginCard(origin: ChatBranchOrigin, onClick: () -> Unit) {
    // ctx holds the theme colors used for the surface, outline, accent and text.
    val ctx = LocalErmColors.current
    val shape = RoundedCornerShape(16.dp)
    val title = branchOriginParentTitle(origin)
    val canOpen = canOpenBranchParent(origin)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .heightIn(min = 56.dp)
            .softNeumorphicSurface(
                ctx.paper,
                ctx.line,
                shape,
                2.dp,
            )
            .clip(shape)
            .then(
                if (canOpen) {
                    // The click label and the content description below share the same fixed
                    // string. The description appends the parent title, and a non-openable card
                    // announces only the title.
                    Modifier.clickable(
                        onClickLabel = "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0439 \u0447\u0430\u0442",
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    Modifier
                },
            )
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes accessibility services treat the whole card, icon and
                // texts included, as one node with this description.
                contentDescription = if (canOpen) {
                    "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u044b\u0439 \u0447\u0430\u0442: $title"
                } else {
                    title
                }
            }
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        // The icon tile uses a fainter accent background when the parent cannot be opened: 0.07
        // alpha instead of 0.12.
        Box(
            modifier =
                Modifier
                    .size(34.dp)
                    .background(
                        ctx.accent.copy(alpha = if (canOpen) 0.12f else 0.07f),
                        RoundedCornerShape(11.dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.CallSplit,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (canOpen) ctx.accentForeground else ctx.inkMute,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = title,
                color = if (canOpen) ctx.ink else ctx.inkMute,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // ifBlank also catches whitespace-only previews, replacing them with the fixed
            // fallback label.
            Text(
                text = origin.sourcePreview.ifBlank { "Точка ответвления" },
                color = ctx.inkMute,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The trailing arrow appears only on cards that actually respond to clicks.
        if (canOpen) {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowForward,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ctx.inkSoft,
            )
        }
    }
}

/**
 * Emits all content for one message in a fixed order. The date divider comes first, then the tool
 * card and either the hero image or legacy image or news digest. The bubble follows, then sources,
 * rating actions and follow-up chips.
 */
@Composable
private fun ChatMessageListItem(
    message: ChatMessage,
    mediaGenerationProgress: MediaGenerationProgressState?,
    previousCreatedAt: Long?,
    conversationSpansMultipleDays: Boolean,
    groupedWithPrevious: Boolean,
    entryAnimationEnabled: Boolean,
    todayEpochDay: Long,
    dateZone: ZoneId,
    activeToolStatuses: Map<String, ToolStatus>,
    sending: Boolean,
    documentTypeLabel: String?,
    showFollowUps: Boolean,
    webSearchPanel: WebSearchPanel?,
    aiResponseRating: AiResponseRating?,
    isLatestMessage: Boolean,
    isActiveAssistant: Boolean,
    sourcesExpanded: Boolean,
    onToggleSources: (Boolean) -> Unit,
    newsDigestRequest: String?,
    newsDigestPending: Boolean,
    highlightMatchIndex: Int?,
    highlightQuery: String?,
    onOpenDigestSources: (String) -> Unit,
    onOpenStudyCourse: (GeneratedStudyCourse) -> Unit,
    documentTurnStatus: ChatDocumentTurnStatus?,
    pdfCitationSource: ChatPdfCitationSource?,
    onOpenPdfCitation: (ChatPdfCitation) -> Unit,
    onOpenDocumentAttachment: (ChatDocumentAttachmentPresentation) -> Unit,
    viewModel: ChatViewModel,
) {
    // todayEpochDay arrives as a plain number from the column and is turned back into a date for
    // header decisions here.
    val dateHeaderToday = LocalDate.ofEpochDay(todayEpochDay)
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // Whether a divider appears depends on this and the previous message's timestamps, the
    // multi-day flag, today's date and the zone.
    if (shouldShowChatDateHeader(
            message.createdAt,
            previousCreatedAt,
            conversationSpansMultipleDays,
            dateHeaderToday,
            dateZone,
        )
    ) {
        ChatDateDivider(
            chatDateHeaderLabel(
                message.createdAt,
                dateHeaderToday,
                dateZone,
            ),
        )
        Spacer(Modifier.height(10.dp))
    }
    // Only the active assistant receives a non-empty status map, so other messages never show the
    // tool card.
    val messageToolStatuses = presentedToolStatuses(activeToolStatuses)
    if (messageToolStatuses.isNotEmpty()) {
        ToolCallSeriesCard(messageToolStatuses)
    }
    // A web search panel drives digest detection only on assistant messages, and user messages get
    // null here.
    val sourcesPanel = webSearchPanel?.takeIf { message.role == ChatMessage.Role.Assistant }
    val isNewsDigest = remember(sourcesPanel?.query, newsDigestRequest) {
        isNewsDigestRequest(newsDigestRequest, sourcesPanel?.query ?: "")
    }
    // The digest presentation is remembered on the query, sources and request, so it is rebuilt
    // only when search results or the prompt change.
    val rememberedNewsDigestPresentation = remember(sourcesPanel?.query, sourcesPanel?.sources, newsDigestRequest) {
        sourcesPanel?.let { newsDigestPresentationOrNull(newsDigestRequest, it.query, it.sources) }
    }
    // A pending digest request hides both the digest card and the hero artwork until it settles.
    val hideNewsDigest = newsDigestPending && isNewsDigest
    // While the digest is pending it is dropped entirely, even if a presentation already exists.
    val inlineNewsDigestPresentation = if (hideNewsDigest) null else rememberedNewsDigestPresentation
    val messageChatFeatureKind = remember(message.chatFeatureKind) {
        chatFeatureKindFromStorage(message.chatFeatureKind)
    }
    val messageShieldInputKind = remember(message.chatFeatureInputKind) {
        shieldInputKindFromStorage(message.chatFeatureInputKind)
    }
    // Hero artwork and legacy images apply only to plain messages that carry no feature kind and
    // are not marked transport-sensitive.
    val shouldRenderServerMarkdownHeroArtwork =
        messageChatFeatureKind == null && !message.chatFeatureTransportSensitive
    val rememberedHeroImage = remember(
        message.role,
        message.content,
        messageChatFeatureKind,
        message.chatFeatureTransportSensitive,
    ) {
        // The same condition is repeated inside remember so the cached result follows the feature
        // kind and sensitivity keys.
        if (messageChatFeatureKind == null && !message.chatFeatureTransportSensitive) {
            message.serverMarkdownHeroImageOrNull()
        } else {
            null
        }
    }
    // A digest, whether shown or still pending, suppresses the hero image, so the two never appear
    // together.
    val inlineServerMarkdownHeroImage =
        if (hideNewsDigest || inlineNewsDigestPresentation != null) null else rememberedHeroImage
    // The legacy image is a fallback used only when no hero image is shown.
    val legacyStandaloneWebImageUrl =
        (if (shouldRenderServerMarkdownHeroArtwork) message.legacyStandaloneWebImageUrlOrNull() else null)
            ?.takeUnless { inlineServerMarkdownHeroImage != null }
    // The bubble receives the message with its duplicate web-search image removed. When a hero
    // image is shown, the hero-rendered version is used instead, falling back to the stripped
    // message if that rewrite returns null.
    val displayMessage = message.withoutDuplicateWebSearchImage()
        .let { digestMessage ->
            if (inlineServerMarkdownHeroImage != null) {
                digestMessage
                    .withRenderedServerMarkdownHero(inlineServerMarkdownHeroImage)
                    ?: digestMessage
            } else {
                digestMessage
            }
        }
    // Image precedence is hero first, then legacy. Both are skipped while a digest is pending or
    // present.
    if (!hideNewsDigest && inlineNewsDigestPresentation == null) {
        if (inlineServerMarkdownHeroImage != null) {
            ServerMarkdownImageCard(
                inlineServerMarkdownHeroImage,
                Modifier.padding(start = 34.dp),
            )
        } else if (legacyStandaloneWebImageUrl != null) {
            // The caption uses the trimmed media prompt and falls back to a fixed caption when the
            // prompt is null or empty after trimming.
            val caption = message.mediaPrompt?.trim()?.takeIf { it.isNotEmpty() }
                ?: "\u0418\u043b\u043b\u044e\u0441\u0442\u0440\u0430\u0446\u0438\u044f \u043a \u043e\u0442\u0432\u0435\u0442\u0443"
            LegacyWebSearchImageCard(
                legacyStandaloneWebImageUrl,
                caption,
                Modifier.padding(start = 34.dp),
            )
        }
    }
    if (inlineNewsDigestPresentation != null) {
        // The digest loses its left indent at font scale 1.3 or more, or below 360dp screen width.
        // For example, fontScale 1.3 on a 411dp screen gives start padding 0.
        val compactLayout =
            LocalDensity.current.fontScale >= 1.3f || LocalConfiguration.current.screenWidthDp < 360
        NewsDigestCard(
            inlineNewsDigestPresentation,
            { onOpenDigestSources(message.id) },
            Modifier.padding(
                start = if (compactLayout) 0.dp else 34.dp,
                top = 2.dp,
                bottom = 10.dp,
            ),
        )
    }
    // The bubble is skipped only when tool statuses are shown and the content is blank. A running
    // tool with empty content therefore shows just the tool card.
    if (messageToolStatuses.isEmpty() || message.content.isNotBlank()) {
        ChatBubble(
            displayMessage,
            mediaGenerationProgress,
            highlightMatchIndex,
            highlightQuery,
            groupedWithPrevious,
            entryAnimationEnabled,
            dateZone,
            sending,
            documentTypeLabel,
            viewModel::sendPreset,
            {
                // Copying uses the feature presentation text of the original message, not the
                // rewritten displayMessage.
                val text = message.chatFeaturePresentationText()
                clipboardManager.setText(AnnotatedString(text))
                Toast.makeText(
                    context,
                    "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u0435 \u0441\u043a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u043e",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            { viewModel.toggleMessagePinned(message) },
            { viewModel.editMessageAsBranch(message) },
            { viewModel.regenerateFrom(message) },
            { prompt -> viewModel.regenerateVideoWithPrompt(message, prompt) },
            messageChatFeatureKind,
            messageShieldInputKind,
            onOpenStudyCourse,
            documentTurnStatus,
            pdfCitationSource,
            onOpenPdfCitation,
            onOpenDocumentAttachment,
            { viewModel.openAiResponseReport(message) },
        )
    }

    // hasSources looks at the panel whatever the role, and the assistant role is passed separately
    // to sourcesDisclosureState.
    val hasSources = webSearchPanel?.sources?.isNotEmpty() == true
    val disclosure = sourcesDisclosureState(
        message.role == ChatMessage.Role.Assistant,
        hasSources,
        message.streaming,
        sending,
        isActiveAssistant,
        hideNewsDigest || inlineNewsDigestPresentation != null,
        sourcesExpanded,
    )
    // The sources card renders whenever disclosure is not Hidden, and Expanded selects its open
    // state.
    val webSourcePanel = webSearchPanel?.takeIf { disclosure != SourcesDisclosure.Hidden }
    if (webSourcePanel != null) {
        SourcesCard(
            webSourcePanel.query,
            webSourcePanel.sources,
            disclosure == SourcesDisclosure.Expanded,
            onToggleSources,
        )
    }
    val reduceAnimations = LocalReduceAnimations.current
    // Rating actions fade in and out over 180ms, and with reduced animations the duration becomes
    // 0 so they switch instantly.
    val showRatingActions = shouldShowAiResponseRatingActions(message, sending)
    val hasCompletedGeneratedMedia = displayMessage.hasCompletedGeneratedMedia()
    AnimatedVisibility(
        visible = showRatingActions,
        enter = fadeIn(tween(durationMillis = if (reduceAnimations) 0 else 180)),
        exit = fadeOut(tween(durationMillis = if (reduceAnimations) 0 else 180)),
    ) {
        // Messages with completed generated media get an extra regenerate pill next to the
        // ratings, which sends a fixed preset prompt.
        if (hasCompletedGeneratedMedia) {
            AssistantMediaResponseActions(
                rating = aiResponseRating,
                onGenerateAnotherVariant = {
                    viewModel.sendPreset("\u0421\u0434\u0435\u043b\u0430\u0439 \u0435\u0449\u0451 \u043e\u0434\u0438\u043d \u0432\u0430\u0440\u0438\u0430\u043d\u0442")
                },
                onRatingToggle = { rating -> viewModel.toggleAiResponseRating(message, rating) },
            )
        } else {
            AssistantResponseRatingActions(
                aiResponseRating,
                { rating -> viewModel.toggleAiResponseRating(message, rating) },
                Modifier
                    .fillMaxWidth()
                    .padding(start = 30.dp, top = 1.dp),
            )
        }
    }
    if (showFollowUps) {
        // For completed media, the "Ещё вариант" chip is filtered out because the media action row
        // already shows a pill with that same label.
        val followUps = deterministicFollowUpChips(displayMessage).filterNot { suggestion ->
            hasCompletedGeneratedMedia && suggestion.label == "Ещё вариант"
        }
        if (followUps.isNotEmpty()) {
            FollowUpChipRow(followUps, viewModel::sendPreset)
        }
    }
}

/**
 * Puts a regenerate pill and the rating buttons in one row, indented to line up with the bubble
 * content.
 */
@Composable
private fun AssistantMediaResponseActions(
    rating: AiResponseRating?,
    onGenerateAnotherVariant: () -> Unit,
    onRatingToggle: (AiResponseRating) -> Unit,
) {
    val ctx = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 34.dp, top = 1.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The background is drawn before clip and with the same shape, so the ripple from
        // clickable stays inside the pill.
        Text(
            text = "Ещё вариант",
            modifier = Modifier
                .background(ctx.accent.copy(alpha = 0.13f), RoundedCornerShape(100))
                .clip(RoundedCornerShape(100))
                .clickable(role = Role.Button, onClick = onGenerateAnotherVariant)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = ctx.accentForeground,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        AssistantResponseRatingActions(
            rating,
            onRatingToggle,
        )
    }
}

/**
 * Gives 6 for a message grouped with the previous one and 16 otherwise, so runs of same-role
 * messages sit closer together.
 */
fun chatMessageTopPaddingDp(groupedWithPrevious: Boolean): Int =
    if (groupedWithPrevious) 6 else 16

/**
 * The list is concealed exactly while the viewport is not ready.
 */
fun shouldApplyChatViewportConcealmentLayer(viewportReady: Boolean): Boolean =
    !viewportReady
