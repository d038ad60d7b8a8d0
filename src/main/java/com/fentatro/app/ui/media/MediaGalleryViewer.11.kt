/*
 * Gathers the pure rules and small pieces a media gallery viewer relies on. Pager scrolling, zoom
 * pan speed and offset bounds are plain functions of their arguments, with no shared state. A
 * round icon button composable and a builder for a one-line metadata caption sit beside them. The
 * remaining extension functions are thin writers and readers over Compose state holders, and
 * resetGalleryVideoZoom uses two of them.
 */
package com.fentatro.app.ui.media

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.ui.chat.PreparedVideoPlaybackSource
import com.fentatro.app.ui.chat.buildVideoMetadataLabel
import com.fentatro.app.ui.theme.confidentPress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Writes the scale back to 1 and the offset to zero before calling onPlayingChange(false), so the
 * zoom state is already reset when the callback runs.
 */
private fun resetGalleryVideoZoom(
    onPlayingChange: (Boolean) -> Unit,
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    scale.setVideoScale(1f)
    offset.setVideoOffsetState(Offset.Zero)
    onPlayingChange(false)
}

/**
 * Delegates entirely to shouldMaterializeGalleryVideoCandidate, with no extra checks.
 */
fun shouldMaterializeGalleryVideoPlayback(url: String): Boolean =
    shouldMaterializeGalleryVideoCandidate(url)

/**
 * Scrolling needs more than one page and no page holding a transform lock. A lock on any page
 * disables it whatever the count. Because pageCount defaults to 2, a caller passing only the lock
 * gets just the lock test.
 */
fun galleryPagerScrollEnabled(
    transformLockedPage: Int?,
    pageCount: Int = 2
): Boolean = pageCount > 1 && transformLockedPage == null

/**
 * A scale at or below 1 gives 1. A scale of 3 gives 1 + 2 × 0.28 = 1.56. The 2.2 cap is reached
 * once scale passes about 5.29.
 */
fun galleryTransformPanMultiplier(scale: Float): Float =
    (1f + (scale.coerceAtLeast(1f) - 1f) * 0.28f).coerceAtMost(2.2f)

/**
 * The allowed shift is half the extra size the zoom adds. With a 1000 viewport at scale 2 the
 * bound is 500, so a raw 700 clamps to 500.
 */
fun clampGalleryTransformOffset(
    rawOffset: Float,
    scale: Float,
    viewportSize: Float
): Float {
    // Unzoomed content or a non-positive viewport pins the offset to 0.
    if (scale <= 1f || viewportSize <= 0f) return 0f
    val maxOffset = (viewportSize * (scale - 1f)) / 2f
    return rawOffset.coerceIn(-maxOffset, maxOffset)
}

@Composable
internal fun ViewerCircleButton(
    vector: ImageVector,
    contentDescription: String,
    tint: Color = Color.White,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // One interaction source feeds both the press-scale effect and clickable, so both react to the
    // same presses.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .size(48.dp)
            .confidentPress(interactionSource = interactionSource, pressedScale = 0.97f)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.48f))
            .semantics { this.contentDescription = contentDescription }
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The icon's description is null because the Box already exposes contentDescription
        // through semantics, and the label is read once.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(21.dp),
            tint = tint
        )
    }
}

/**
 * Returns null for null or blank input, and for text that Instant.parse rejects. Otherwise it
 * formats in the device's time zone, with month names from the default locale.
 */
private fun formatMediaDate(raw: String?): String? {
    if (raw.isNullOrBlank()) return null
    val instant = runCatching { Instant.parse(raw) }.getOrNull() ?: return null
    return DateTimeFormatter.ofPattern("d MMM yyyy")
        .withZone(ZoneId.systemDefault())
        .format(instant)
}

/**
 * The kind label always comes first, then model, style and date, each only when present and not
 * blank, joined by " · ". A video with a positive duration is labelled by buildVideoMetadataLabel,
 * with the duration capped to the Int range. A null or zero duration falls back to the fixed video
 * word, and every other kind gets the image word.
 */
internal fun galleryStaticMetadata(item: MediaItem): String {
    val parts = buildList {
        add(
            when (item.kind) {
                MediaKind.Video -> item.durationMillis
                    ?.takeIf { it > 0L }
                    ?.let { buildVideoMetadataLabel(it.coerceAtMost(Int.MAX_VALUE.toLong()).toInt(), 0, 0) }
                    ?: "Видео"
                else -> "Изображение"
            }
        )
        item.model?.takeIf { it.isNotBlank() }?.let(::add)
        item.style?.takeIf { it.isNotBlank() }?.let(::add)
        formatMediaDate(item.createdAt)?.let(::add)
    }
    return parts.joinToString(" · ")
}

/**
 * This and each setter below assign the given value unchanged, with no validation. The read
 * helpers return the state's value as is.
 */
private fun MutableState<Int?>.setDialogIntState(value: Int?) {
    this.value = value
}

private fun MutableState<String>.setDialogStringState(value: String) {
    this.value = value
}

private fun State<Boolean>.readDialogFlagA(): Boolean = value

private fun State<Boolean>.readDialogFlagB(): Boolean = value

internal fun MutableFloatState.setZoomFloatA(value: Float) {
    floatValue = value
}

internal fun MutableFloatState.setZoomFloatB(value: Float) {
    floatValue = value
}

internal fun MutableFloatState.setZoomFloatC(value: Float) {
    floatValue = value
}

private fun MutableState<Offset>.setVideoOffsetState(value: Offset) {
    this.value = value
}

private fun MutableState<VideoView?>.setVideoViewState(view: VideoView?) {
    value = view
}

private fun MutableState<MediaPlayer?>.setVideoPlayerState(player: MediaPlayer?) {
    value = player
}

private fun MutableIntState.setVideoIntA(value: Int) {
    intValue = value
}

private fun MutableState<PreparedVideoPlaybackSource?>.setVideoPreparedSource(
    source: PreparedVideoPlaybackSource?
) {
    value = source
}

private fun MutableIntState.setVideoIntB(value: Int) {
    intValue = value
}

private fun MutableIntState.setVideoIntC(value: Int) {
    intValue = value
}

private fun MutableState<Float>.setVideoFloatState(value: Float) {
    this.value = value
}

private fun MutableState<Int?>.setVideoNullableIntState(value: Int?) {
    this.value = value
}

private fun MutableLongState.setVideoLongState(value: Long) {
    longValue = value
}

private fun MutableIntState.setVideoIntD(value: Int) {
    intValue = value
}

internal fun MutableFloatState.setVideoScale(value: Float) {
    floatValue = value
}

private fun MutableIntState.setVideoIntE(value: Int) {
    intValue = value
}

private fun MutableIntState.setVideoIntF(value: Int) {
    intValue = value
}

private fun State<Boolean>.readVideoFlag(): Boolean = value

/**
 * Each call flips visibility, so two taps return the chrome to its starting state.
 */
internal fun nextGalleryChromeVisibility(currentVisible: Boolean): Boolean = !currentVisible

/**
 * Autoplay requires all four conditions. A user pause or a playback error blocks it even on a
 * prepared, active page.
 */
internal fun shouldAutoPlayGalleryVideo(
    activePage: Boolean,
    isPrepared: Boolean,
    userPaused: Boolean,
    playbackError: Boolean
): Boolean = activePage && isPrepared && !userPaused && !playbackError

/**
 * Polling runs only while the page is active and the lifecycle is resumed. Either condition
 * turning false stops it.
 */
internal fun shouldPollVideoPlayback(
    activePage: Boolean,
    lifecycleResumed: Boolean
): Boolean = activePage && lifecycleResumed
