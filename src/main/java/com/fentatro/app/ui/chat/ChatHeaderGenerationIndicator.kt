/*
 * Converts a chat message's media-generation state and the header status into a progress-bar
 * model, then draws that bar. chatHeaderGenerationSnapshot reduces a message to plain values.
 * chatHeaderGenerationTransition then starts tracking a generating message, and reports it as
 * completed once its result URL appears. From the header activity and an optional percent,
 * chatHeaderGenerationFillState picks hidden, indeterminate, determinate or complete, and
 * chatHeaderGenerationProgressPresentation builds the bar model and its label.
 * ChatHeaderGenerationFill slides a band across the bar only while an indeterminate generation
 * runs, the lifecycle is resumed and animations are not reduced; otherwise it draws the bar
 * without animation.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.GeneratedMediaType
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import kotlin.math.min

/**
 * Returns null for the hidden state, so callers draw no bar. Determinate input such as 42 yields
 * label "42%" and fill fraction 0.42.
 */
internal fun chatHeaderGenerationProgressPresentation(
    status: ChatHeaderStatusPresentation,
    progressPercent: Int? = null,
): ChatHeaderGenerationProgressPresentation? {
    val state = chatHeaderGenerationFillState(status, progressPercent)
    return when (state) {
        ChatHeaderGenerationFillState.Hidden -> null
        ChatHeaderGenerationFillState.Indeterminate -> ChatHeaderGenerationProgressPresentation(
            state = state,
            progressPercent = null,
            label = null,
            fillFraction = 0f,
        )
        ChatHeaderGenerationFillState.Determinate -> {
            // requireNotNull cannot fail here, because the Determinate state is only chosen when
            // the percent lies in 0..100, which excludes null.
            val percent = requireNotNull(progressPercent).coerceIn(0, 100)
            ChatHeaderGenerationProgressPresentation(
                state = state,
                progressPercent = percent,
                label = "$percent%",
                fillFraction = mediaGenerationProgressFraction(percent),
            )
        }
        ChatHeaderGenerationFillState.Complete -> ChatHeaderGenerationProgressPresentation(
            state = state,
            progressPercent = 100,
            label = null,
            fillFraction = 1f,
        )
    }
}

internal fun chatHeaderGenerationStatusText(
    statusText: String,
    presentation: ChatHeaderGenerationProgressPresentation?,
): String {
    // Only a determinate presentation has a label, so with 42 the result is statusText followed by
    // " · 42%"; every other case returns statusText unchanged.
    val label = presentation?.label ?: return statusText
    return "$statusText · $label"
}

/**
 * A null message gives no id, no type, start 0, not generating and not ready. A blank id also
 * becomes null, so chatHeaderGenerationTransition will never track it, and a negative createdAt
 * clamps to 0.
 */
internal fun chatHeaderGenerationSnapshot(message: ChatMessage?): ChatHeaderGenerationSnapshot =
    ChatHeaderGenerationSnapshot(
        messageId = message?.id?.takeIf(String::isNotBlank),
        mediaType = message?.generatedMediaType,
        startedAtMillis = message?.createdAt?.coerceAtLeast(0L) ?: 0L,
        isGenerating = message?.isGeneratingMedia == true,
        resultReady = message?.let(::chatHeaderGenerationResultReady) == true,
    )

/**
 * The result counts as ready only when the URL matching the declared media type is non-blank; with
 * no declared type, either URL is enough.
 */
internal fun chatHeaderGenerationResultReady(message: ChatMessage): Boolean =
    when (message.generatedMediaType) {
        null -> message.imageUrl.isNullOrBlank().not() || message.videoUrl.isNullOrBlank().not()
        GeneratedMediaType.Video -> message.videoUrl.isNullOrBlank().not()
        GeneratedMediaType.Image -> message.imageUrl.isNullOrBlank().not()
    }

/**
 * Maps a 0..100 percent to the fill fraction of the header bar.
 */
internal fun mediaGenerationProgressFraction(percent: Int): Float = percent.coerceIn(0, 100) / 100f

/**
 * The server progress counts only for its own message; a ready result shows as complete.
 */
internal fun mediaGenerationProgressForDisplay(
    messageId: String,
    progress: MediaGenerationProgressState?,
    resultReady: Boolean,
): MediaGenerationProgressState? {
    // Progress reported for a different message is discarded, and null is returned. A ready result
    // forces a copy reading 100 percent.
    val own = progress?.takeIf { it.messageId == messageId } ?: return null
    return if (resultReady) own.copy(progressPercent = 100) else own
}

internal fun chatHeaderActiveGenerationProgress(
    message: ChatMessage?,
    serverProgress: MediaGenerationProgressState?,
): MediaGenerationProgressState? {
    // Progress is shown only while this message is still generating, and resultReady is passed as
    // false so the server percent passes through unchanged.
    if (message?.isGeneratingMedia != true) return null
    return mediaGenerationProgressForDisplay(
        messageId = message.id,
        progress = serverProgress,
        resultReady = false,
    )
}

internal fun chatHeaderGenerationFocusMessage(
    generatingMessage: ChatMessage?,
    trackedMessage: ChatMessage?,
): ChatMessage? = when {
    // A tracked message that has finished with a ready result takes priority, so the header can
    // show completion even while another message is generating; otherwise the generating message
    // is preferred.
    trackedMessage?.isGeneratingMedia == false && chatHeaderGenerationResultReady(trackedMessage) ->
        trackedMessage
    else -> generatingMessage ?: trackedMessage
}

/**
 * A generating snapshot with an id always replaces the tracked entry. A ready result for the
 * tracked id yields a completion. Anything else, including a generation that stopped without a
 * result, clears tracking.
 */
internal fun chatHeaderGenerationTransition(
    tracked: ChatHeaderTrackedGeneration?,
    snapshot: ChatHeaderGenerationSnapshot,
): ChatHeaderGenerationTransition {
    val messageId = snapshot.messageId
    if (snapshot.isGenerating && messageId != null) {
        return ChatHeaderGenerationTransition(
            tracked = ChatHeaderTrackedGeneration(
                messageId = messageId,
                mediaType = snapshot.mediaType,
                startedAtMillis = snapshot.startedAtMillis,
            ),
            completed = null,
        )
    }

    if (tracked != null && tracked.messageId == messageId && snapshot.resultReady) {
        return ChatHeaderGenerationTransition(
            tracked = tracked,
            completed = tracked.copy(mediaType = snapshot.mediaType ?: tracked.mediaType),
        )
    }

    return ChatHeaderGenerationTransition(tracked = null, completed = null)
}

internal fun chatHeaderGenerationFillState(
    status: ChatHeaderStatusPresentation,
    progressPercent: Int? = null,
): ChatHeaderGenerationFillState = when (status.activity) {
    ChatHeaderActivity.CreatingImage,
    ChatHeaderActivity.CreatingVideo,
    -> if (progressPercent in 0..100) {
        ChatHeaderGenerationFillState.Determinate
    } else {
        ChatHeaderGenerationFillState.Indeterminate
    }
    ChatHeaderActivity.GenerationComplete -> ChatHeaderGenerationFillState.Complete
    else -> ChatHeaderGenerationFillState.Hidden
}

internal fun chatHeaderGenerationBand(
    phase: Float,
    bandFraction: Float = 0.46f,
): ChatHeaderGenerationBand {
    // A non-finite band width falls back to 0.46, and any other width is clamped to 0.10..0.80 of
    // the track.
    val fraction = bandFraction.takeIf(Float::isFinite)?.coerceIn(0.10f, 0.80f) ?: 0.46f
    // Start moves from -fraction at phase 0 to 1 at phase 1, so the band enters fully off the left
    // edge and leaves fully off the right. With width 0.46 at phase 0.5: start = -0.46 + 0.5 *
    // 1.46 = 0.27, end = 0.73.
    val start = -fraction + (phase.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f) * (1f + fraction)
    return ChatHeaderGenerationBand(
        startFraction = start,
        endFraction = start + fraction,
    )
}

@Composable
internal fun ChatHeaderGenerationFill(
    presentation: ChatHeaderGenerationProgressPresentation,
    shape: Shape,
    isGenerating: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val lifecycleResumed = rememberChatHeaderLifecycleResumed()
    // Determinate and complete bars ignore the phase. An indeterminate bar that is not animating
    // is drawn with its band frozen at phase 0.52, spanning about 0.30..0.76 of the track.
    if (
        presentation.state != ChatHeaderGenerationFillState.Indeterminate ||
        !isGenerating ||
        !lifecycleResumed ||
        reduceAnimations
    ) {
        // Band stays at a fixed position while the animation is not running.
        ChatHeaderGenerationFillCanvas(
            presentation = presentation,
            bandPhase = { 0.52f },
            primary = colors.primary,
            accentDeep = colors.accentDeep,
            chip = colors.chip,
            shape = shape,
            modifier = modifier,
        )
        // Returning here means the infinite transition is never created while nothing moves.
        return
    }

    val transition = rememberInfiniteTransition(label = "chat-header-generation-band")
    // The phase rises linearly from 0 to 1 over 1650 ms and then restarts from 0.
    val bandPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_650, easing = LinearEasing),
        ),
        label = "chat-header-generation-band-phase",
    )
    ChatHeaderGenerationFillCanvas(
        presentation = presentation,
        bandPhase = { bandPhase },
        primary = colors.primary,
        accentDeep = colors.accentDeep,
        chip = colors.chip,
        shape = shape,
        modifier = modifier,
    )
}

@Composable
private fun ChatHeaderGenerationFillCanvas(
    presentation: ChatHeaderGenerationProgressPresentation,
    bandPhase: () -> Float,
    primary: androidx.compose.ui.graphics.Color,
    accentDeep: androidx.compose.ui.graphics.Color,
    chip: androidx.compose.ui.graphics.Color,
    shape: Shape,
    modifier: Modifier,
) {
    Canvas(modifier.clip(shape)) {
        // The inset is capped at half the width, which keeps the track width from going negative.
        val inset = presentation.horizontalInsetDp.dp.toPx().coerceIn(0f, size.width / 2f)
        val top = presentation.topInsetDp.dp.toPx().coerceAtLeast(0f)
        // The bar height is capped at the space left below the top inset.
        val barHeight = presentation.barHeightDp.dp.toPx().coerceIn(0f, (size.height - top).coerceAtLeast(0f))
        val trackWidth = (size.width - inset * 2f).coerceAtLeast(0f)
        // Nothing is drawn when the track or the bar height has collapsed to zero.
        if (trackWidth <= 0f || barHeight <= 0f) return@Canvas

        // A corner radius of half the bar height gives the track rounded pill ends.
        val radius = CornerRadius(barHeight / 2f, barHeight / 2f)
        drawRoundRect(
            color = chip.copy(alpha = presentation.trackAlpha.coerceIn(0f, 1f)),
            topLeft = Offset(inset, top),
            size = Size(trackWidth, barHeight),
            cornerRadius = radius,
        )

        val fillAlpha = presentation.fillAlpha.coerceIn(0f, 1f)
        if (presentation.state == ChatHeaderGenerationFillState.Indeterminate) {
            val band = chatHeaderGenerationBand(bandPhase())
            // The band is clipped to the track. With inset 10, track 200 and band -0.2..0.26, the
            // start clamps from -30 to 10 and the end is 62, giving a width of 52.
            val bandStart = (inset + trackWidth * band.startFraction).coerceAtLeast(inset)
            val bandEnd = (inset + trackWidth * band.endFraction).coerceAtMost(inset + trackWidth)
            val bandWidth = (bandEnd - bandStart).coerceAtLeast(0f)
            if (bandWidth > 0f) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            accentDeep.copy(alpha = fillAlpha),
                            primary.copy(alpha = fillAlpha),
                        ),
                        startX = bandStart,
                        endX = bandEnd.coerceAtLeast(bandStart + 1f),
                    ),
                    topLeft = Offset(bandStart, top),
                    size = Size(bandWidth, barHeight),
                    cornerRadius = CornerRadius(min(radius.x, bandWidth / 2f), min(radius.y, bandWidth / 2f)),
                )
            }
        }

        if (
            presentation.state == ChatHeaderGenerationFillState.Determinate ||
            presentation.state == ChatHeaderGenerationFillState.Complete
        ) {
            // For example, fraction 0.42 on a 200 px track fills 84 px. Complete always uses 1 and
            // fills the whole track.
            val filled = trackWidth * presentation.fillFraction.coerceIn(0f, 1f)
            if (filled > 0f) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            accentDeep.copy(alpha = fillAlpha),
                            primary.copy(alpha = fillAlpha),
                        ),
                        startX = inset,
                        endX = (inset + trackWidth).coerceAtLeast(inset + 1f),
                    ),
                    topLeft = Offset(inset, top),
                    size = Size(filled, barHeight),
                    cornerRadius = CornerRadius(min(radius.x, filled / 2f), min(radius.y, filled / 2f)),
                )
            }
        }
    }
}
