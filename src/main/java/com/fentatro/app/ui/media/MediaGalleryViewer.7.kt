/*
 * Shows one gallery image that can be pinch-zoomed and, once zoomed, dragged, while a tap goes to
 * onClick. Scale and offsets are state kept per image URL: the pointer-input loop updates them and
 * the graphicsLayer block reads them when drawing. The loop reports through onTransformLockChange
 * when a pinch or pan begins and when all fingers lift. A LaunchedEffect resets the transform when
 * the page stops being active. After the image loads, halo colors are computed in a coroutine and
 * passed to onHaloColors.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.ui.theme.LocalReduceAnimations
import kotlinx.coroutines.launch

@Composable
internal fun ZoomableGalleryImage(
    item: MediaItem,
    activePage: Boolean,
    maxScale: Float,
    onTransformLockChange: (Boolean) -> Unit,
    onClick: () -> Unit,
    onHaloColors: (String, ImageHaloColors) -> Unit,
    modifier: Modifier = Modifier,
) {
    val reduceAnimations = LocalReduceAnimations.current
    // Keyed on item.url, so a different image starts at scale 1 with zero offset instead of
    // keeping the previous image's transform.
    var scale by remember(item.url) { mutableFloatStateOf(1f) }
    var offsetX by remember(item.url) { mutableFloatStateOf(0f) }
    var offsetY by remember(item.url) { mutableFloatStateOf(0f) }
    val interactionSource = remember(item.url) { MutableInteractionSource() }
    // This scope is cancelled when the composable leaves composition, which also cancels a halo
    // color computation that is still running.
    val coroutineScope = rememberCoroutineScope()
    // The gesture block restarts only when item.url changes, so it reads maxScale through this
    // updated state to pick up new values without restarting.
    val currentMaxScale by rememberUpdatedState(maxScale)
    // Reset zoom and pan once the page is no longer the active one.
    LaunchedEffect(activePage) {
        // This also runs on first composition, so a page that starts inactive is reset and reports
        // the lock as released once.
        if (!activePage) {
            scale = 1f
            offsetX = 0f
            offsetY = 0f
            onTransformLockChange(false)
        }
    }
    Box(
        modifier = modifier
            .pointerInput(item.url) {
                awaitEachGesture {
                    // Passing requireUnconsumed = false starts tracking even when another handler
                    // has already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        when {
                            // With two or more fingers down, the zoom factor is multiplied into
                            // scale, which is kept between MediaViewerMinZoom and the smaller of
                            // maxScale and MediaViewerMaxZoom. For example, scale 2 times a zoom
                            // of 1.5 gives 3, which is then cut to the lower cap.
                            pressed.size >= 2 -> {
                                onTransformLockChange(true)
                                val zoom = event.calculateZoom()
                                val pan = event.calculatePan()
                                scale = (scale * zoom).coerceIn(
                                    MediaViewerMinZoom,
                                    currentMaxScale.coerceAtMost(MediaViewerMaxZoom),
                                )
                                // The 0.01 margin counts a scale barely above the minimum as
                                // unzoomed, so the pan is ignored and the offsets return to zero.
                                if (scale > MediaViewerMinZoom + 0.01f) {
                                    offsetX += pan.x
                                    offsetY += pan.y
                                } else {
                                    offsetX = 0f
                                    offsetY = 0f
                                }
                                pressed.forEach { it.consume() }
                            }
                            // One finger pans only while the image is zoomed. At minimum scale the
                            // event stays unconsumed, so other handlers such as clickable can
                            // still receive it.
                            pressed.size == 1 && scale > MediaViewerMinZoom + 0.01f -> {
                                onTransformLockChange(true)
                                val drag = event.calculatePan()
                                offsetX += drag.x
                                offsetY += drag.y
                                pressed.forEach { it.consume() }
                            }
                        }
                    } while (event.changes.any { it.pressed })
                    onTransformLockChange(false)
                    // Once every finger has lifted, a scale that is near the minimum is set
                    // exactly to it and centered again.
                    if (scale <= MediaViewerMinZoom + 0.01f) {
                        scale = MediaViewerMinZoom
                        offsetX = 0f
                        offsetY = 0f
                    }
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = "Скрыть или показать элементы управления",
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        GalleryAsyncImage(
            rawUrl = item.url,
            contentDescription = item.caption ?: "Изображение",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The stored scale is already limited to maxScale during a pinch; the drawn
                    // scale is also kept within maxScale.
                    val targetScale = scale.coerceIn(MediaViewerMinZoom, maxScale)
                    scaleX = targetScale
                    scaleY = targetScale
                    translationX = offsetX
                    translationY = offsetY
                },
            onSuccess = { success ->
                coroutineScope.launch { success.haloColorsFor(item, onHaloColors) }
            },
        )
    }
}
