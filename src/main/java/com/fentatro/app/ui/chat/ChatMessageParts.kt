/*
 * Builds the chat's message-area pieces: greetings for empty public and private chats, the
 * private-mode line, the send-error card, day dividers, rating buttons, follow-up chips and the
 * message bubble. Each piece reads its colors from LocalErmColors and passes every user action
 * back through callbacks. Only ChatBubble holds state of its own: flags for its menu and its image
 * and video viewers. For each message, ChatBubble works out the presentation markdown, the action
 * links and the decoded feature payload, and caches each with remember keyed on its inputs. It
 * then stacks attachments, status, text, feature card, links, media progress, images and video in
 * one column under a long-press menu.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.features.ChatFeatureKind
import com.fentatro.app.data.features.ChatFeaturePayload
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.features.ShieldInputKind
import com.fentatro.app.data.features.chatFeaturePresentationMarkdown
import com.fentatro.app.data.features.decodeChatFeatureResponse
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.media.GalleryAsyncImage
import com.fentatro.app.ui.theme.LocalErmColors
import java.time.ZoneId

/**
 * The greeting of an empty public chat.
 */
@Composable
internal fun NewChatWelcome() {
    val colors = LocalErmColors.current
    // Same layout as PrivateChatWelcome: 48dp above, 16dp below and 8dp between title and hint, so
    // only the two texts differ.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Чем помочь?", color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Спросите что угодно или прикрепите файл", color = colors.inkSoft, fontSize = 14.sp)
    }
}

/**
 * The greeting of an empty private chat.
 */
@Composable
internal fun PrivateChatWelcome() {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 48.dp, bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Приватный чат", color = colors.ink, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Text("Этот чат не сохраняется и не попадает в память", color = colors.inkSoft, fontSize = 14.sp)
    }
}

/**
 * The line above the messages of a private chat that already has messages.
 */
@Composable
internal fun IncognitoBanner() {
    val colors = LocalErmColors.current
    // Full width with vertical padding only, so the text sits at the start of the line above the
    // first message.
    Text(
        text = "Приватный режим: чат не сохраняется",
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = colors.inkMute,
        fontSize = 12.sp,
    )
}

/**
 * The error of the last send with retry, continue and dismiss.
 */
@Composable
internal fun ChatRetryCard(
    errorMessage: String,
    canRetry: Boolean,
    canContinue: Boolean,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = LocalErmColors.current
    // The card background is clipped to a 16dp rounded shape before the inner 14dp padding, so the
    // padding lies inside the card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        // The error text is shown as given, in the theme's red.
        Text(errorMessage, color = colors.red, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Retry and continue appear only when the caller's flags allow them. The dismiss
            // button has no condition, so the card can always be closed.
            if (canRetry) TextButton(onClick = onRetry) { Text("Повторить") }
            if (canContinue) TextButton(onClick = onContinue) { Text("Продолжить") }
            TextButton(onClick = onDismiss) { Text("Скрыть") }
        }
    }
}

/**
 * A day label between messages of different days.
 */
@Composable
internal fun ChatDateDivider(label: String) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both dividers take weight 1f and split the width left after the label equally, which
        // keeps the label centred.
        HorizontalDivider(Modifier.weight(1f), color = colors.line)
        Text(label, color = colors.inkMute, fontSize = 11.sp)
        HorizontalDivider(Modifier.weight(1f), color = colors.line)
    }
}

/**
 * Thumbs up and down under an answer; tapping the chosen one again clears it.
 */
@Composable
internal fun AssistantResponseRatingActions(
    rating: AiResponseRating?,
    onToggle: (AiResponseRating) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // The checked state comes only from rating, and the button keeps no state of its own. A
        // tap always reports Up, so whether a second tap clears the choice depends on what rating
        // the caller passes back.
        IconToggleButton(checked = rating == AiResponseRating.Up, onCheckedChange = { onToggle(AiResponseRating.Up) }) {
            // The selected thumb is tinted with accentForeground and the other with inkMute, so
            // the current rating stays visible without a label.
            Icon(
                Icons.Outlined.ThumbUp,
                contentDescription = "Хороший ответ",
                modifier = Modifier.size(17.dp),
                tint = if (rating == AiResponseRating.Up) colors.accentForeground else colors.inkMute,
            )
        }
        // Mirrors the Up button: checked only when rating is Down, and a tap always reports Down.
        IconToggleButton(checked = rating == AiResponseRating.Down, onCheckedChange = { onToggle(AiResponseRating.Down) }) {
            Icon(
                Icons.Outlined.ThumbDown,
                contentDescription = "Плохой ответ",
                modifier = Modifier.size(17.dp),
                tint = if (rating == AiResponseRating.Down) colors.accentForeground else colors.inkMute,
            )
        }
    }
}

/**
 * Follow-up suggestions under the last answer; a tap sends the chip's prefill.
 */
@Composable
internal fun FollowUpChipRow(chips: List<FollowUpChip>, onSelect: (String) -> Unit) {
    val colors = LocalErmColors.current
    // Horizontal scrolling keeps every chip on a single line however many there are. The 30dp
    // start padding offsets the row from the bubble edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(start = 30.dp, top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A tap hands the chip's prefill to onSelect, not its label, so the shown text and the
        // sent text can differ.
        chips.forEach { chip ->
            Text(
                text = chip.label,
                modifier = Modifier
                    .clip(RoundedCornerShape(100))
                    .background(colors.accent.copy(alpha = 0.13f))
                    .clickable(role = Role.Button) { onSelect(chip.prefill) }
                    .padding(horizontal = 12.dp, vertical = 7.dp),
                color = colors.accentForeground,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * One message: the user's text on the right, the answer as markdown on the left, with its
 * feature card, media, documents and a long-press menu.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatBubble(
    message: ChatMessage,
    mediaGenerationProgress: MediaGenerationProgressState?,
    highlightMatchIndex: Int?,
    highlightQuery: String?,
    groupedWithPrevious: Boolean,
    entryAnimationEnabled: Boolean,
    dateZone: ZoneId,
    sending: Boolean,
    documentTypeLabel: String?,
    onSendPreset: (String) -> Unit,
    onCopy: () -> Unit,
    onTogglePin: () -> Unit,
    onEditAsBranch: () -> Unit,
    onRegenerate: () -> Unit,
    onRegenerateVideo: (String) -> Unit,
    chatFeatureKind: ChatFeatureKind?,
    shieldInputKind: ShieldInputKind?,
    onOpenStudyCourse: (GeneratedStudyCourse) -> Unit,
    documentTurnStatus: ChatDocumentTurnStatus?,
    pdfCitationSource: ChatPdfCitationSource?,
    onOpenPdfCitation: (ChatPdfCitation) -> Unit,
    onOpenDocumentAttachment: (ChatDocumentAttachmentPresentation) -> Unit,
    onReport: () -> Unit,
) {
    val colors = LocalErmColors.current
    // Menu and viewer flags are remembered per bubble, so they survive recomposition. They start
    // closed again whenever the item re-enters composition.
    var menuOpen by remember { mutableStateOf(false) }
    // A non-null URL means the fullscreen image viewer is open on that picture; null means it is
    // closed.
    var openedImageUrl by remember { mutableStateOf<String?>(null) }
    var videoOpen by remember { mutableStateOf(false) }
    val isUser = message.role == ChatMessage.Role.User
    // Keyed on the whole message, so any change to the message recomputes the presentation
    // markdown.
    val markdown = remember(message) { message.chatFeaturePresentationMarkdown() }
    // A reply's hotel, basket and map links are shown as buttons under its text.
    val actionLinks = remember(markdown, isUser) { if (isUser) null else extractChatActionLinks(markdown) }
    // The feature payload is decoded only when a feature kind is given. A null kind or a failed
    // decode yields null, and then no feature card is shown.
    val payload = remember(message.content, chatFeatureKind, shieldInputKind) {
        chatFeatureKind?.let {
            decodeChatFeatureResponse(message.content, expectedKind = it, shieldInputKind = shieldInputKind)?.payload
        }
    }
    // The top padding depends on groupedWithPrevious, so spacing changes between consecutive
    // grouped messages. User messages align to the end, answers to the start.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = chatMessageTopPaddingDp(groupedWithPrevious).dp),
        contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // User messages are capped at 320dp on an accent tint. Answers may reach 600dp on a fully
        // transparent background, so only user text looks like a filled bubble. The empty onClick
        // exists only so combinedClickable can supply the long press that opens the menu.
        Column(
            modifier = Modifier
                .widthIn(max = if (isUser) 320.dp else 600.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (isUser) colors.accent.copy(alpha = 0.14f) else colors.bg.copy(alpha = 0f))
                .combinedClickable(onClick = {}, onLongClick = { menuOpen = true })
                .padding(horizontal = if (isUser) 14.dp else 4.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each document attachment becomes one tappable line with its filename and type label,
            // and a tap opens it.
            chatDocumentAttachmentPresentations(message).forEach { document ->
                Text(
                    text = "📄 ${document.displayFilename} · ${document.typeLabel}",
                    modifier = Modifier.clickable(role = Role.Button) { onOpenDocumentAttachment(document) },
                    color = colors.ink,
                    fontSize = 13.sp,
                )
            }
            // The document status line needs both a status and a type label; if either is null the
            // line is skipped.
            if (documentTurnStatus != null && documentTypeLabel != null) {
                Text(documentTurnStatusLabel(documentTypeLabel, null, documentTurnStatus), color = colors.inkMute, fontSize = 12.sp)
            }
            if (message.pinned) {
                Icon(Icons.Outlined.PushPin, contentDescription = "Закреплено", modifier = Modifier.size(14.dp), tint = colors.inkMute)
            }
            // User text is shown raw, without markdown. An answer shows the typing indicator only
            // while it is streaming, its markdown is still blank and no media is being generated.
            // A blank answer that is no longer streaming shows no text at all.
            if (isUser) {
                Text(message.content, color = colors.ink, fontSize = 16.sp)
            } else if (message.streaming && markdown.isBlank() && !message.isGeneratingMedia) {
                TypingIndicator(documentTypeLabel)
            } else if (markdown.isNotBlank()) {
                // When action links were extracted, the markdown returned with them is rendered in
                // place of the raw markdown. A long press on the text opens the same menu as the
                // bubble.
                MarkdownText(
                    markdown = actionLinks?.markdown ?: markdown,
                    textColor = colors.ink,
                    textSizeSp = 16f,
                    accentFirstStrong = true,
                    searchHighlightQuery = highlightQuery,
                    onLongClick = { menuOpen = true },
                    pdfCitationSource = pdfCitationSource,
                    onPdfCitationClick = onOpenPdfCitation,
                )
            }
            // A shield report card or a study course card follows the text. The study card opens
            // its course through onOpenStudyCourse.
            when (payload) {
                is ChatFeaturePayload.Shield -> ShieldChatReportCard(payload.report)
                is ChatFeaturePayload.Study -> StudyChatCourseCard(payload.course) { onOpenStudyCourse(payload.course) }
                null -> Unit
            }
            // The link buttons are drawn only when extraction found at least one link, and never
            // for user messages.
            actionLinks?.links?.takeIf { it.isNotEmpty() }?.let { ChatActionLinkButtons(it) }
            if (message.isGeneratingMedia) {
                // When progress is known it is appended: a value of 40 gives the label plus "
                // 40%". Otherwise the label stands alone.
                val percent = mediaGenerationProgress?.progressPercent
                Text(
                    text = "Создаю медиа…" + (percent?.let { " $it%" } ?: ""),
                    color = colors.inkSoft,
                    fontSize = 13.sp,
                )
            }
            // The message's own pictures load as the gallery's do and open in the viewer.
            (listOfNotNull(message.imageUrl) + message.imageUrls).distinct().forEach { url ->
                GalleryAsyncImage(
                    rawUrl = url,
                    contentDescription = message.mediaPrompt ?: "Изображение",
                    contentScale = ContentScale.Crop,
                    bypassCache = message.privateSession,
                    modifier = Modifier
                        .size(220.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .clickable(role = Role.Button) { openedImageUrl = url },
                )
            }
            // The video tile appears only for a non-blank URL; tapping it opens the viewer below.
            if (!message.videoUrl.isNullOrBlank()) {
                Box(
                    modifier = Modifier
                        .size(width = 220.dp, height = 124.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color.Black)
                        .clickable(role = Role.Button) { videoOpen = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("▶ Видео", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
        // The image viewer stays up while openedImageUrl is non-null. It is marked private when
        // the message comes from a private session.
        openedImageUrl?.let { url ->
            GeneratedImageFullscreenDialog(url = url, onDismiss = { openedImageUrl = null }, privateImage = message.privateSession)
        }
        // The video viewer needs both the open flag and a non-blank URL. Replacing closes the
        // viewer before the new prompt is passed to onRegenerateVideo.
        message.videoUrl?.takeIf { videoOpen && it.isNotBlank() }?.let { url ->
            GeneratedVideoViewer(
                url = url,
                prompt = message.mediaPrompt.orEmpty(),
                onDismiss = { videoOpen = false },
                onReplace = { prompt ->
                    videoOpen = false
                    onRegenerateVideo(prompt)
                },
            )
        }
        // Copy and pin are always offered. User messages add edit-in-branch; answers add
        // regenerate and report only while no send is running. Each item closes the menu before it
        // calls its callback.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            DropdownMenuItem(text = CopyLabel, onClick = { menuOpen = false; onCopy() }, leadingIcon = CopyIcon)
            // The pin item's label flips with message.pinned, so the same callback serves both
            // pinning and unpinning.
            DropdownMenuItem(
                text = { Text(if (message.pinned) "Открепить" else "Закрепить", fontWeight = FontWeight.Medium) },
                onClick = { menuOpen = false; onTogglePin() },
                leadingIcon = StarIcon,
            )
            if (isUser) {
                DropdownMenuItem(text = EditInNewBranchLabel, onClick = { menuOpen = false; onEditAsBranch() }, leadingIcon = EditIcon)
            } else if (!sending) {
                DropdownMenuItem(text = OtherAnswerInNewBranchLabel, onClick = { menuOpen = false; onRegenerate() }, leadingIcon = RefreshIcon)
                DropdownMenuItem(text = ComplainLabel, onClick = { menuOpen = false; onReport() }, leadingIcon = ReportIcon)
            }
        }
    }
}
