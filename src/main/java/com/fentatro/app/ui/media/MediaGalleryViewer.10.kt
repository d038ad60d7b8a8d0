/*
 * Shows a full-screen, swipeable viewer over a list of message media: each page is a zoomable
 * image or a video player, chosen by the item's kind. A single controlsVisible flag is shared by
 * every page's tap handler, the top bar with close, title, counter and download, and the bottom
 * previous/next buttons, so tapping any page fades all overlays together. galleryVideoControls
 * draws the seek slider, play/pause button, clock and speed badge for a video, but owns no state:
 * the caller passes current values plus setter lambdas, and the drag handlers write through those
 * setters to pause, preview-seek and resume playback.
 */
package com.fentatro.app.ui.media

import android.media.MediaPlayer
import android.os.SystemClock
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.chat.formatVideoClock
import com.fentatro.app.ui.chat.shouldDispatchVideoPreviewSeek
import com.fentatro.app.ui.theme.ErmColors
import kotlinx.coroutines.launch

/**
 * Renders nothing when items is empty; otherwise starts on initialIndex clamped into range and
 * calls onDismiss for back presses and the close button.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class, ExperimentalAnimationApi::class)
@Composable
fun MediaGalleryViewer(
    colors: ErmColors,
    items: List<MessageMedia>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onExportVideo: ((MessageMedia) -> Unit)? = null
) {
    // Returning here keeps nav non-empty below; with an empty list lastIndex would be -1 and
    // coerceIn(0, -1) would throw.
    val nav = items.ifEmpty { return }
    // Clamps out-of-range starts, e.g. initialIndex 7 with 3 items opens page 2, and -1 opens page
    // 0.
    val startIndex = initialIndex.coerceIn(0, nav.lastIndex)
    val pagerState = rememberPagerState(initialPage = startIndex) { nav.size }
    var controlsVisible by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Keyed on the current page, so every swipe brings the overlays back even if a tap hid them on
    // the previous page.
    LaunchedEffect(pagerState.currentPage) { controlsVisible = true }

    // Always enabled, so back dismisses the viewer instead of reaching any outer handler.
    BackHandler(true) { onDismiss() }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .systemBarsPadding()
    ) {
        // Pages are keyed by media id, so ids in items must be distinct; one page on each side of
        // the current one is also kept composed.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize(),
            key = { nav[it].id },
            beyondBoundsPageCount = 1
        ) { page ->
            val media = nav[page]
            when (media.kind) {
                MediaKind.IMAGE -> {
                    ZoomableAsyncImage(
                        modifier = Modifier.fillMaxSize(),
                        model = media.openImagePath(),
                        contentDescription = media.filename,
                        onTap = { controlsVisible = !controlsVisible }
                    )
                }
                MediaKind.VIDEO -> {
                    // Only the page equal to currentPage gets visible = true, so the neighbour
                    // kept composed by the pager learns it is off-screen; missing export falls
                    // back to a no-op, and playback callbacks are ignored here.
                    GalleryVideoPlayer(
                        path = media.openVideoPath(),
                        filename = media.filename,
                        visible = page == pagerState.currentPage,
                        controlsVisible = controlsVisible,
                        colors = colors,
                        onClose = onDismiss,
                        onExport = onExportVideo ?: {},
                        onDetectPlayback = {},
                        onPlayFailed = {},
                        onTap = { controlsVisible = !controlsVisible }
                    )
                }
            }
        }

        // The counter is 1-based: page 0 of 3 shows "1 / 3"; the title and counter both follow
        // currentPage as the user swipes.
        AnimatedVisibility(visible = controlsVisible, enter = fadeIn(), exit = fadeOut()) {
            Row(Modifier.align(Alignment.TopStart).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent))).statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onClick = onDismiss, modifier = Modifier.size((touchSize - 4).dp)) { Icon(Icons.Outlined.Close, contentDescription = "Закрыть", tint = Color.White) }
                Text(text = nav[pagerState.currentPage].filename, modifier = Modifier.weight(1f), color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, fontWeight = FontWeight.Medium)
                Text(text = "${pagerState.currentPage + 1} / ${nav.size}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp)
                // The download button appears only when a callback was supplied and passes the
                // current item whatever its kind.
                if (onExportVideo != null) {
                    IconButton(onClick = { onExportVideo(nav[pagerState.currentPage]) }, modifier = Modifier.size((touchSize - 4).dp)) { Icon(Icons.Outlined.Download, contentDescription = "Сохранить в Галерею", tint = Color.White) }
                }
            }
        }

        // Hidden for a single item; prev is disabled on the first page and next on the last, so
        // the scroll targets stay within 0..lastIndex.
        AnimatedVisibility(visible = controlsVisible && nav.size > 1, modifier = Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut()) {
            Row(Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.6f)))).padding(vertical = 12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                val prev = pagerState.currentPage > 0; val next = pagerState.currentPage < nav.lastIndex
                // onClick cannot suspend, so the animated scroll runs in the composition-scoped
                // coroutine scope.
                FilledIconButton(onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } }, enabled = prev, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White.copy(alpha = 0.14f), contentColor = Color.White)) { Icon(Icons.Outlined.ChevronLeft, contentDescription = "Предыдущий") }
                Spacer(Modifier.width(10.dp))
                FilledIconButton(onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } }, enabled = next, colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color.White.copy(alpha = 0.14f), contentColor = Color.White)) { Icon(Icons.Outlined.ChevronRight, contentDescription = "Следующий") }
            }
        }
    }
}

/**
 * Extension on AnimatedVisibilityScope so it is called from inside an AnimatedVisibility block;
 * dragPosition non-null means a drag is in progress, and lastSeekTime/lastSeekPos carry the
 * throttle state between changes.
 */
@OptIn(ExperimentalAnimationApi::class)
@Composable
private fun AnimatedVisibilityScope.galleryVideoControls(
    colors: ErmColors,
    dragPosition: Float?,
    setDragPosition: (Float?) -> Unit,
    wasPlaying: Boolean,
    setWasPlaying: (Boolean) -> Unit,
    videoView: VideoView?,
    isPlaying: Boolean,
    setPlaying: (Boolean) -> Unit,
    setPendingResume: (Boolean) -> Unit,
    durationMs: Int,
    positionMs: Int,
    setPositionMs: (Int) -> Unit,
    setSeekPreview: (Int) -> Unit,
    lastSeekTime: Long,
    setLastSeekTime: (Long) -> Unit,
    lastSeekPos: Int,
    setLastSeekPos: (Int) -> Unit,
    mediaPlayer: MediaPlayer?,
    onTogglePlay: () -> Unit,
    speed: Float,
    setSpeed: (Float) -> Unit,
    setSpeedMenu: (Boolean) -> Unit,
    applyRate: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.76f))))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // While dragging, the thumb follows the finger rather than the reported position;
        // max(duration, 1) keeps the range non-empty, e.g. duration 0 gives 0..1.
        val sliderValue = dragPosition ?: positionMs.toFloat()
        Slider(
            value = sliderValue.coerceIn(0f, maxOf(durationMs, 1).toFloat()),
            onValueChange = { newPos ->
                if (dragPosition == null) {
                    // Remember whether playback was running so it can resume after the drag.
                    val playingNow = try { videoView?.isPlaying ?: false } catch (_: Throwable) { isPlaying }
                    // dragPosition is null only on the first change of a drag, so wasPlaying is
                    // captured once per drag; if asking the view throws, the remembered isPlaying
                    // is used instead.
                    setWasPlaying(playingNow)
                    if (playingNow) {
                        videoView?.pause()
                        setPlaying(false)
                    }
                }
                setDragPosition(newPos)
                val seek = newPos.toInt().coerceIn(0, durationMs)
                setPositionMs(seek)
                setSeekPreview(seek)
                val now = SystemClock.uptimeMillis()
                // Throttled preview seek while dragging.
                if (shouldDispatchVideoPreviewSeek(now, lastSeekTime, seek, lastSeekPos)) {
                    // mediaPlayer.seekTo returns Unit, so the elvis reaches videoView only when
                    // mediaPlayer is null; the target is the truncated, clamped thumb value, e.g.
                    // 1234.9 becomes 1234, and 9000 with duration 8000 becomes 8000.
                    mediaPlayer?.seekTo(seek.toLong(), MediaPlayer.SEEK_CLOSEST)
                        ?: videoView?.seekTo(seek)
                    // Recorded so the next change is compared against this dispatched seek rather
                    // than every intermediate value.
                    setLastSeekTime(now)
                    setLastSeekPos(seek)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 0f..(maxOf(durationMs, 1).toFloat()),
            onValueChangeFinished = {
                val seek = (dragPosition?.toInt() ?: positionMs).coerceIn(0, durationMs)
                setSeekPreview(seek)
                setPositionMs(seek)
                mediaPlayer?.seekTo(seek.toLong(), MediaPlayer.SEEK_CLOSEST)
                    ?: videoView?.seekTo(seek)
                setDragPosition(null)
                setLastSeekTime(0L)
                setLastSeekPos(-1)
                if (wasPlaying) {
                    // On release the handler above has already sent one final seek regardless of
                    // the throttle and reset the throttle fields to 0 and -1; playback restarts
                    // only if it was running when the drag began, and the caller's pending-resume
                    // flag is cleared.
                    videoView?.start()
                    setPlaying(true)
                    setPendingResume(false)
                }
                setWasPlaying(false)
            },
            colors = SliderDefaults.colors(thumbColor = colors.accent, activeTrackColor = colors.accent, inactiveTrackColor = Color.White.copy(alpha = 0.3f))
        )

        // The clock uses the drag position when present, so it tracks the thumb before the seek
        // lands.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onClick = { onTogglePlay() }, modifier = Modifier.size(44.dp)) {
                Icon(imageVector = if (isPlaying) Icons.Outlined.Pause else Icons.Outlined.PlayArrow, contentDescription = if (isPlaying) "Пауза" else "Воспроизвести", tint = Color.White)
            }
            val displayPos = dragPosition?.toInt() ?: positionMs
            Text(text = "${formatVideoClock(displayPos)} / ${formatVideoClock(durationMs)}", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.weight(1f))
            // The 1.01 margin keeps a rate of 1f from showing the badge; speed 1.5 shows "150%",
            // and tapping it returns playback to normal speed.
            if (speed > 1.01f) {
                Text(text = "${(speed * 100f).toInt()}%", modifier = Modifier.clip(CircleShape).background(Color.White.copy(alpha = 0.14f)).clickable { resetSpeed(applyRate, setSpeed, setSpeedMenu) }.padding(horizontal = 10.dp, vertical = 7.dp), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Sets the player rate to 1 before updating the speed state, then closes the speed menu.
 */
private fun resetSpeed(applyRate: (Float) -> Unit, setSpeed: (Float) -> Unit, setSpeedMenu: (Boolean) -> Unit) {
    applyRate(1f)
    setSpeed(1f)
    setSpeedMenu(false)
}
