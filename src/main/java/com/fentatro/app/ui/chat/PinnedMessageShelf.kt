/*
 * Draws the bar that shows one pinned chat message at a time. It shows the author label and a
 * one-line preview, and lets the user go to the message, cycle between pins and unpin. The caller
 * owns the selection: the bar only reports choices through callbacks and redraws when it gets a
 * new selection back. Swipe and tap paths both send a candidate id through
 * shouldSelectPinnedMessage before the haptic and the selection callback fire.
 * PinnedMessagePositionIndicator animates a small track driven by the selection index and count.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface

/**
 * Used both for the neumorphic surface and for the clip, so the content is cut to the same corners
 * the surface draws: 15dp at the top and 22dp at the bottom.
 */
private val PinnedMessageBarShape = RoundedCornerShape(
    topStart = 15.dp,
    topEnd = 15.dp,
    bottomStart = 22.dp,
    bottomEnd = 22.dp,
)
/**
 * Converted to pixels with the current density and passed as minDistancePx to
 * pinnedMessageIdAfterSwipe, which decides whether a finished drag changes the selection.
 */
private val PinnedMessageSwipeThreshold = 32.dp

/**
 * Renders nothing when selection.messageId is not among messages. Every interaction goes out
 * through the callbacks; the selection itself is only changed by the caller.
 */
@Composable
fun PinnedMessageShelf(
    messages: List<ChatMessage>,
    selection: PinnedMessageShelfSelection,
    onSelectMessage: (String) -> Unit,
    onNavigateToMessage: (String) -> Unit,
    onUnpinCurrent: (ChatMessage) -> Unit,
    onUnpinAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val haptic = LocalHapticFeedback.current
    val reduceAnimations = LocalReduceAnimations.current
    val density = LocalDensity.current
    val fontScale = density.fontScale
    // The bar has a fixed height, which pinnedMessageShelfHeightDp derives from the system font
    // scale so the two text lines can grow with larger fonts.
    val shelfHeight = pinnedMessageShelfHeightDp(fontScale).dp
    // An empty list or a stale selection id ends composition here, so no bar is shown.
    val message = messages.firstOrNull { it.id == selection.messageId } ?: return
    // The 180ms base is passed through motionDurationMillis together with the reduce-animations
    // flag. The result drives both the text crossfade and the indicator animation.
    val textAnimationDuration = motionDurationMillis(reduceAnimations, 180)
    val navigateInteraction = remember { MutableInteractionSource() }
    val nextInteraction = remember { MutableInteractionSource() }
    val unpinInteraction = remember { MutableInteractionSource() }
    // Assistant messages are previewed from chatFeaturePresentationText and all others from raw
    // content. This preview only feeds the accessibility description; the visible text is derived
    // again inside AnimatedContent for the message being animated.
    val preview = pinnedMessageShelfPreview(
        if (message.role == ChatMessage.Role.Assistant) {
            message.chatFeaturePresentationText()
        } else {
            message.content
        },
    )
    val authorLabel = pinnedMessageShelfAuthorLabel(message.role)
    // Uses a 1-based position, so index 0 with count 3 gives "1 из 3".
    val positionLabel = "${selection.index + 1} из ${selection.count}"
    // Recomputed only when the messages list instance changes.
    val messageIds = remember(messages) { messages.map { it.id } }
    // The pointerInput block below is keyed only on the threshold, so its coroutine outlives
    // recompositions. These state holders let the gesture read the latest ids, selection, callback
    // and haptic handle instead of the ones captured when it started.
    val currentMessageIds by rememberUpdatedState(messageIds)
    val currentSelectedMessageId by rememberUpdatedState(selection.messageId)
    val currentOnSelectMessage by rememberUpdatedState(onSelectMessage)
    val currentHaptic by rememberUpdatedState(haptic)
    // Tap path for the next button. It is rebuilt whenever selection, haptic or the callback
    // change, so it can capture them directly. A null nextId never reaches onSelectMessage.
    val selectMessage = remember(selection, haptic, onSelectMessage) {
        { nextId: String? ->
            if (shouldSelectPinnedMessage(selection.messageId, nextId)) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                nextId?.let(onSelectMessage)
            }
        }
    }
    val swipeThresholdPx = with(density) { PinnedMessageSwipeThreshold.toPx() }
    // Swiping is installed only when there is more than one pin, because with a single pin there
    // is nothing to cycle to.
    val swipeModifier = if (selection.count > 1) {
        // Keyed on the pixel threshold, so the gesture detector restarts only when density changes
        // the threshold.
        Modifier.pointerInput(swipeThresholdPx) {
            // Signed total horizontal drag for the current gesture. It is reset on start, end and
            // cancel, so a cancelled drag never adds to the next one.
            var horizontalDelta = 0f
            // The selection is evaluated once, when the drag ends, from the summed distance. For
            // example, drags of 20px and then 15px give 35px, which is compared against
            // minDistancePx.
            detectHorizontalDragGestures(
                onDragStart = { horizontalDelta = 0f },
                onDragEnd = {
                    pinnedMessageIdAfterSwipe(
                        messageIds = currentMessageIds,
                        currentMessageId = currentSelectedMessageId,
                        dragDistancePx = horizontalDelta,
                        minDistancePx = swipeThresholdPx,
                    )?.let { nextId ->
                        if (shouldSelectPinnedMessage(currentSelectedMessageId, nextId)) {
                            currentHaptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            currentOnSelectMessage(nextId)
                        }
                    }
                    horizontalDelta = 0f
                },
                onDragCancel = { horizontalDelta = 0f },
                onHorizontalDrag = { change, dragAmount ->
                    change.consume()
                    horizontalDelta += dragAmount
                },
            )
        }
    } else {
        Modifier
    }

    // The height is fixed; the surface is drawn before the clip so its elevation is not cut off by
    // the clip.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(shelfHeight)
            .softNeumorphicSurface(
                color = colors.paper,
                outlineColor = colors.lineHi,
                shape = PinnedMessageBarShape,
                elevation = 5.dp,
            )
            .clip(PinnedMessageBarShape),
    ) {
        // A purely visual 52x3dp handle in the accent colour at 34% alpha.
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .width(52.dp)
                .height(3.dp)
                .background(colors.accent.copy(alpha = 0.34f), CircleShape),
        )

        // Weight 1 gives this row all the height left under the handle.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(start = 8.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Has no description because the merged semantics on the preview row already announces
            // the pin.
            Icon(
                imageVector = Icons.Outlined.PushPin,
                contentDescription = null,
                modifier = Modifier
                    .padding(horizontal = 9.dp)
                    .size(17.dp),
                tint = colors.accentForeground,
            )
            // Tapping navigates to the shown message, with no ripple. The swipe modifier is
            // chained after clickable on the same area, and mergeDescendants makes screen readers
            // read one combined description of position, author and preview.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        interactionSource = navigateInteraction,
                        indication = null,
                        onClickLabel = "Перейти к закреплённому сообщению",
                        role = Role.Button,
                        onClick = { onNavigateToMessage(message.id) },
                    )
                    .then(swipeModifier)
                    .semantics(mergeDescendants = true) {
                        contentDescription = "Закреплённое сообщение, $positionLabel. $authorLabel. $preview"
                    }
                    .padding(start = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // contentKey is the message id, so a crossfade runs only when a different message
                // is selected. Content changes to the same message swap in place.
                AnimatedContent(
                    targetState = message,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        fadeIn(animationSpec = tween(textAnimationDuration)) togetherWith
                            fadeOut(animationSpec = tween(textAnimationDuration))
                    },
                    contentKey = ChatMessage::id,
                    label = "pinned-message-preview",
                ) { currentMessage ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 5.dp),
                    ) {
                        // Reads from currentMessage rather than message, so the outgoing content
                        // keeps its own author and text while it fades out.
                        Text(
                            text = pinnedMessageShelfAuthorLabel(currentMessage.role),
                            color = colors.inkMute,
                            fontSize = 10.sp,
                            lineHeight = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            text = pinnedMessageShelfPreview(
                                if (currentMessage.role == ChatMessage.Role.Assistant) {
                                    currentMessage.chatFeaturePresentationText()
                                } else {
                                    currentMessage.content
                                },
                            ),
                            color = colors.ink,
                            fontSize = 12.sp,
                            lineHeight = 15.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            // The next button and the position indicator appear only when there are at least two
            // pins.
            if (selection.count > 1) {
                // A 48dp touch target around the 24x4dp indicator. A tap asks
                // adjacentPinnedMessageId for the id in direction 1 from the current selection and
                // routes it through selectMessage.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = nextInteraction,
                            indication = null,
                            onClickLabel = "Следующее закреплённое сообщение",
                            role = Role.Button,
                            onClick = {
                                selectMessage(
                                    adjacentPinnedMessageId(
                                        messageIds = messageIds,
                                        currentMessageId = selection.messageId,
                                        direction = 1,
                                    ),
                                )
                            },
                        )
                        .semantics {
                            // Replaces the indicator's lack of text with the position and the
                            // action.
                            contentDescription = "Закреплённое сообщение, $positionLabel. Показать следующее"
                            role = Role.Button
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    PinnedMessagePositionIndicator(
                        index = selection.index,
                        count = selection.count,
                        durationMillis = textAnimationDuration,
                    )
                }
            }
            // A tap unpins the shown message. A long press unpins everything only when
            // shouldOfferPinnedMessageBulkUnpin allows it for this count. Otherwise both the
            // long-click handler and its label are null, so no long-press action is exposed.
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .combinedClickable(
                        interactionSource = unpinInteraction,
                        indication = null,
                        onClickLabel = "Открепить текущее сообщение",
                        role = Role.Button,
                        onLongClickLabel = if (shouldOfferPinnedMessageBulkUnpin(selection.count)) {
                            "Открепить все сообщения"
                        } else {
                            null
                        },
                        onLongClick = if (shouldOfferPinnedMessageBulkUnpin(selection.count)) {
                            onUnpinAll
                        } else {
                            null
                        },
                        onClick = { onUnpinCurrent(message) },
                    )
                    .semantics {
                        contentDescription = "Открепить текущее закреплённое сообщение"
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = null,
                    modifier = Modifier.size(19.dp),
                    tint = colors.inkSoft,
                )
            }
        }
    }
}

/**
 * pinnedMessageIndicatorPosition maps index and count to fractions of the track width. Offset and
 * extent animate independently with the same duration, so the thumb slides and resizes together.
 */
@Composable
private fun PinnedMessagePositionIndicator(
    index: Int,
    count: Int,
    durationMillis: Int,
) {
    val colors = LocalErmColors.current
    val targetIndicator = pinnedMessageIndicatorPosition(index, count)
    val offset by animateFloatAsState(
        targetValue = targetIndicator.offsetFraction,
        animationSpec = tween(durationMillis),
        label = "pinned-message-indicator-offset",
    )
    val length by animateFloatAsState(
        targetValue = targetIndicator.extentFraction,
        animationSpec = tween(durationMillis),
        label = "pinned-message-indicator-extent",
    )
    Canvas(
        modifier = Modifier
            .width(24.dp)
            .height(4.dp),
    ) {
        // Half the height as the radius gives pill-shaped ends: a 4dp height gives a 2dp radius.
        val cornerRadius = CornerRadius(size.height / 2f, size.height / 2f)
        // Background track covering the whole canvas at low alpha.
        drawRoundRect(
            color = colors.inkSoft.copy(alpha = 0.18f),
            cornerRadius = cornerRadius,
        )
        // Fractions are scaled by the canvas width. For example, on a 24dp canvas, offset 0.5 and
        // extent 0.25 draw a thumb starting at 12dp and 6dp wide.
        drawRoundRect(
            color = colors.accent.copy(alpha = 0.72f),
            topLeft = Offset(size.width * offset, 0f),
            size = Size(size.width * length, size.height),
            cornerRadius = cornerRadius,
        )
    }
}
