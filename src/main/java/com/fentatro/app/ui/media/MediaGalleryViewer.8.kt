/*
 * Shows one gallery page that plays a video in an Android VideoView inside Compose, over a poster
 * image, with a loading spinner, an error panel with a retry button, a center play button and a
 * seek slider. All playback state is remembered per item.url. A loading effect keyed on the URL, a
 * reload token and activePage deletes the previous source's temporary file, resets the view and
 * prepares a new source, which the AndroidView update block hands to the VideoView. VideoView
 * listeners and a 250 ms polling loop write state back, while other effects handle autoplay and
 * pause, a one-minute first-frame timeout and auto-hiding controls. Pinch and pan gestures zoom
 * the poster and video together and report a transform lock to the caller.
 */
package com.fentatro.app.ui.media

import android.media.MediaPlayer
import android.net.Uri
import android.os.SystemClock
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.ui.chat.PreparedVideoPlaybackSource
import com.fentatro.app.ui.chat.prepareVideoPlaybackSource
import com.fentatro.app.ui.chat.stableVideoPosition
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

@Composable
internal fun GalleryVideoPage(
    item: MediaItem,
    activePage: Boolean,
    onTransformLockChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // Every piece of state below is keyed on item.url, so a page bound to another item starts
    // again from these defaults. The view reference is set in the AndroidView factory and cleared
    // in onRelease.
    var videoView by remember(item.url) {
        mutableStateOf<VideoView?>(null)
    }
    // The player handed over by the prepared listener. It is cleared on reload, on release and on
    // error.
    var mediaPlayer by remember(item.url) {
        mutableStateOf<MediaPlayer?>(null)
    }
    var isPrepared by remember(item.url) {
        mutableStateOf(false)
    }
    var isPlaying by remember(item.url) {
        mutableStateOf(false)
    }
    // Set by a manual pause or by playback completion and passed to shouldAutoPlayGalleryVideo. It
    // is cleared when the user plays, when a scrub resumes playback, and on each reload.
    var userPaused by remember(item.url) {
        mutableStateOf(false)
    }
    // Only MEDIA_INFO_VIDEO_RENDERING_START sets this. It hides the spinner and stops the
    // one-minute timeout.
    var hasRenderedFrame by remember(item.url) {
        mutableStateOf(false)
    }
    var controlsVisible by remember(item.url) {
        mutableStateOf(true)
    }
    var playbackError by remember(item.url) {
        mutableStateOf(false)
    }
    // The retry button increments this. It is a key of the loading effect, so each increment
    // prepares the source again.
    var videoReloadToken by remember(item.url) {
        mutableIntStateOf(0)
    }
    // Its value is the URI string given to the VideoView and used as the poster URL.
    var preparedVideoSource by remember(item.url) {
        mutableStateOf<PreparedVideoPlaybackSource?>(null)
    }
    // Holds the source whose temporary file this page still has to clean up.
    val preparedVideoSourceOwner = remember(item.url) {
        // getAndSet(null) gives the source to only one of the loading effect or the dispose
        // callback, so each owner deletes the file at most once.
        AtomicReference<PreparedVideoPlaybackSource?>(null)
    }
    var positionMillis by remember(item.url) {
        mutableIntStateOf(0)
    }
    // Starts from the item's duration clamped into 0..Int.MAX_VALUE: null gives 0, -10 gives 0,
    // and 5_000_000_000 gives Int.MAX_VALUE. The prepared listener replaces it with the player's
    // duration when that is positive. It is the slider maximum and the end point for rewinding.
    var fallbackVideoDurationMillis by remember(item.url) {
        mutableIntStateOf(
            item.durationMillis
                ?.coerceAtMost(Int.MAX_VALUE.toLong())
                ?.toInt()
                ?.coerceAtLeast(0) ?: 0
        )
    }
    // Non-null only while the slider is being dragged. While it is set, polling leaves
    // positionMillis alone.
    var scrubPositionMillis by remember(item.url) {
        mutableStateOf<Float?>(null)
    }
    // Target of the latest slider seek, cleared when the seek completes or playback ends. Polling
    // passes it to stableVideoPosition, and the prepared listener seeks to it first.
    var pendingSeekMillis by remember(item.url) {
        mutableStateOf<Int?>(null)
    }
    // Records whether the video was playing when the drag began, so the finished drag can restart
    // it.
    var resumeAfterScrub by remember(item.url) {
        mutableStateOf(false)
    }
    // Uptime-clock time of the latest slider seek, written together with its target when a drag
    // finishes.
    var lastSeekRequestAtMillis by remember(item.url) {
        mutableLongStateOf(0L)
    }
    var lastSeekTargetMillis by remember(item.url) {
        mutableIntStateOf(-1)
    }
    // The gesture handler coerces this to at least 1, and it resets to 1 when the page becomes
    // inactive.
    var videoScale by remember(item.url) {
        mutableFloatStateOf(1f)
    }
    var videoOffset by remember(item.url) {
        mutableStateOf(Offset.Zero)
    }
    // Viewport size in pixels from onSizeChanged. It bounds how far a zoomed video may be panned.
    var viewportWidth by remember(item.url) {
        mutableIntStateOf(0)
    }
    var viewportHeight by remember(item.url) {
        mutableIntStateOf(0)
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Initialised from the current lifecycle state, then kept up to date by the observer below.
    var lifecycleResumed by remember(lifecycleOwner, item.url) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    val playbackEligible = activePage && lifecycleResumed
    // The prepared listener is created once in the factory. It reads eligibility through this
    // state so it sees the latest value, not the one captured at creation.
    val playbackEligibleState = rememberUpdatedState(playbackEligible)
    // Runs its reset steps on every key change, including when the page becomes inactive, before
    // any new preparation.
    LaunchedEffect(item.url, videoReloadToken, activePage) {
        // Takes the owned source. If ownership is already cleared, it falls back to the state
        // value.
        val previousSource =
            preparedVideoSourceOwner.getAndSet(null) ?: preparedVideoSource
        preparedVideoSource = null
        previousSource?.temporaryFile?.delete()
        // Clearing the tag makes the update block call setVideoURI again, even if the next source
        // has the same URI string.
        videoView?.apply {
            stopPlayback()
            tag = null
        }
        mediaPlayer = null
        isPrepared = false
        isPlaying = false
        hasRenderedFrame = false
        playbackError = false
        userPaused = false
        controlsVisible = true
        // Inactive pages stop after the reset and prepare nothing.
        if (!activePage) return@LaunchedEffect
        // Passes item.url and a lambda that prepares a playback source for each candidate URL. A
        // null result is shown as a playback error.
        val nextSource = firstSuccessfulOwnedGalleryTransport(item.url) { candidateUrl ->
            prepareVideoPlaybackSource(context, candidateUrl)
        }
        try {
            // If the effect was cancelled while preparation suspended, the catch deletes the new
            // file and rethrows the cancellation. It clears ownership only if the reference still
            // holds this source.
            coroutineContext.ensureActive()
            preparedVideoSourceOwner.set(nextSource)
            preparedVideoSource = nextSource
            playbackError = nextSource == null
        } catch (cause: CancellationException) {
            preparedVideoSourceOwner.compareAndSet(nextSource, null)
            nextSource?.temporaryFile?.delete()
            throw cause
        }
    }
    // Deletes the owned temporary file when the page leaves composition or its URL changes.
    DisposableEffect(item.url, preparedVideoSourceOwner) {
        onDispose {
            preparedVideoSourceOwner.getAndSet(null)?.temporaryFile?.delete()
        }
    }
    DisposableEffect(lifecycleOwner, item.url) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    lifecycleResumed = true
                }

                Lifecycle.Event.ON_PAUSE -> {
                    lifecycleResumed = false
                    // Saves the position before pausing, so the prepared listener can seek back to
                    // it later.
                    videoView?.let { view ->
                        positionMillis = runCatching { view.currentPosition }.getOrDefault(positionMillis)
                        view.pause()
                    }
                    isPlaying = false
                }

                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Polls every 250 ms, four times a second, for as long as the same view is attached. The
    // effect restarts whenever the view, page or lifecycle state changes.
    LaunchedEffect(videoView, activePage, lifecycleResumed) {
        val view = videoView ?: return@LaunchedEffect
        if (!shouldPollVideoPlayback(activePage, lifecycleResumed)) return@LaunchedEffect
        while (videoView == view) {
            val playing = runCatching { view.isPlaying }.getOrDefault(false)
            // Seeing the view playing is treated as proof that it is prepared, and it clears any
            // earlier error.
            if (playing) {
                isPrepared = true
                playbackError = false
            }
            if (isPrepared && scrubPositionMillis == null) {
                val current = runCatching { view.currentPosition }.getOrDefault(positionMillis)
                positionMillis = stableVideoPosition(current, pendingSeekMillis)
            }
            isPlaying = playing
            delay(250L)
        }
    }
    // Marks playback as failed when no frame has been rendered within a minute.
    LaunchedEffect(
        preparedVideoSource?.value,
        activePage,
        lifecycleResumed,
        hasRenderedFrame,
        playbackError
    ) {
        val keptSource = preparedVideoSource?.value ?: return@LaunchedEffect
        // The keys include hasRenderedFrame and playbackError, so a first frame or an error
        // cancels the pending delay.
        if (!activePage || !lifecycleResumed || hasRenderedFrame || playbackError) return@LaunchedEffect
        delay(60_000L)
        if (activePage && lifecycleResumed) {
            // After the wait, it acts only if the same source is still loaded and nothing has
            // rendered or failed in the meantime.
            if (preparedVideoSource?.value == keptSource && !hasRenderedFrame && !playbackError) {
                playbackError = true
                isPlaying = false
                videoView?.stopPlayback()
            }
        }
    }
    // Pauses whenever the page is not eligible. Otherwise it starts playback if
    // shouldAutoPlayGalleryVideo approves the current prepared, user-pause and error state.
    LaunchedEffect(playbackEligible, isPrepared, userPaused, videoView) {
        val view = videoView ?: return@LaunchedEffect
        if (!playbackEligible) {
            view.pause()
            isPlaying = false
        } else if (shouldAutoPlayGalleryVideo(playbackEligible, isPrepared, userPaused, playbackError)) {
            view.start()
            isPlaying = true
        }
        // A page that becomes inactive drops its zoom and releases the transform lock it may hold.
        if (!activePage) {
            videoScale = 1f
            videoOffset = Offset.Zero
            onTransformLockChange(false)
        }
    }
    // The helper receives control visibility, whether a prepared video can play, and whether a
    // scrub or a zoom above 1.01 is in progress. If it approves, the controls hide after 2.8 s.
    // Any key change cancels a pending hide and starts the wait again.
    LaunchedEffect(controlsVisible, playbackEligible, isPrepared, scrubPositionMillis, videoScale) {
        if (shouldAutoHideMediaViewerControls(
                controlsVisible,
                playbackEligible && isPrepared,
                scrubPositionMillis != null || videoScale > 1.01f,
            )
        ) {
            delay(2_800L)
            controlsVisible = false
        }
    }
    // Does nothing until a view exists. A pause sets userPaused, so the autoplay effect does not
    // start the video again.
    val togglePlayback: () -> Unit = {
        val view = videoView
        if (view != null) {
            if (isPlaying) {
                view.pause()
                isPlaying = false
                userPaused = true
            } else if (playbackEligible && isPrepared) {
                // Rewinds when the video sits at its end. For example, with a duration of 10_000
                // ms and a position of 10_000 after completion, it seeks to 0 before starting.
                if (fallbackVideoDurationMillis > 0 && positionMillis >= fallbackVideoDurationMillis) {
                    view.seekTo(0)
                    positionMillis = 0
                }
                view.start()
                isPlaying = true
                userPaused = false
            }
            controlsVisible = true
        }
    }
    Box(
        modifier
            .onSizeChanged { size ->
                viewportWidth = size.width
                viewportHeight = size.height
            }
            .pointerInput(item.url) {
                // Tracks one gesture from first down until every pointer is up. requireUnconsumed
                // = false lets a down consumed elsewhere still start tracking.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    var transforming = false
                    do {
                        val event = awaitPointerEvent()
                        val hasPinchGesture = event.changes.count { it.pressed } >= 2
                        // Two pressed pointers, or an existing zoom, turn events into zoom and
                        // pan. A single-finger drag at scale 1 is left unconsumed for other
                        // handlers.
                        if (hasPinchGesture || videoScale > 1f) {
                            val pan = event.calculatePan()
                            val nextScale = (videoScale * event.calculateZoom()).coerceAtLeast(1f)
                            // Panning is limited to half of the extra size. For example, a width
                            // of 1080 at scale 2 allows ±540 px.
                            val maxOffsetX = viewportWidth * (nextScale - 1f) / 2f
                            val maxOffsetY = viewportHeight * (nextScale - 1f) / 2f
                            videoScale = nextScale
                            videoOffset = if (nextScale <= 1f) {
                                Offset.Zero
                            } else {
                                Offset(
                                    (videoOffset.x + pan.x).coerceIn(-maxOffsetX, maxOffsetX),
                                    (videoOffset.y + pan.y).coerceIn(-maxOffsetY, maxOffsetY)
                                )
                            }
                            // The lock is reported once per gesture, on the first transforming
                            // event.
                            if (!transforming) {
                                transforming = true
                                onTransformLockChange(true)
                            }
                            event.changes.forEach { it.consume() }
                        }
                    } while (event.changes.any { it.pressed })
                    // The lock is released only when the gesture ends back at scale 1. While
                    // zoomed, it stays held across gestures until the page becomes inactive.
                    if (transforming && videoScale <= 1f) {
                        onTransformLockChange(false)
                    }
                }
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // A tap on visible controls toggles playback. A tap on hidden controls only
                // reveals them.
                if (controlsVisible) {
                    togglePlayback()
                } else {
                    controlsVisible = true
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        val posterUrl = preparedVideoSource?.value ?: ""
        // Poster and video share one layer transform, so both zoom and pan together.
        val videoTransform = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = videoScale
                scaleY = videoScale
                translationX = videoOffset.x
                translationY = videoOffset.y
            }
        MediaVideoPoster(
            url = posterUrl,
            caption = item.caption ?: "Предпросмотр видео",
            modifier = videoTransform,
            fillBounds = true,
        )
        if (activePage) {
            // The VideoView exists only on the active page. Leaving the page runs onRelease, which
            // saves the position and stops playback.
            AndroidView(
                factory = { viewContext ->
                    VideoView(viewContext).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        // The VideoView does not claim taps or touches, so they stay with the
                        // Compose gesture and click handlers.
                        isClickable = false
                        isFocusable = false
                        setOnTouchListener { _, _ -> false }
                        // Resumes at the pending seek or, failing that, at the saved position. For
                        // example, a lifecycle pause that saved 42_000 ms seeks back to 42_000
                        // after the next prepare. Autoplay here reads the latest eligibility and
                        // assumes no error.
                        setOnPreparedListener { player ->
                            mediaPlayer = player
                            // Once a seek lands, the position follows the player again.
                            player.setOnSeekCompleteListener { pendingSeekMillis = null }
                            val duration = runCatching { player.duration }.getOrDefault(0)
                            if (duration > 0) {
                                fallbackVideoDurationMillis = duration
                            }
                            isPrepared = true
                            playbackError = false
                            val resumeAt = pendingSeekMillis ?: positionMillis
                            if (resumeAt > 0) {
                                seekTo(resumeAt)
                            }
                            if (shouldAutoPlayGalleryVideo(playbackEligibleState.value, true, userPaused, false)) {
                                start()
                                isPlaying = true
                            }
                        }
                        // The first rendered frame marks the page prepared and hides the spinner.
                        // Buffering start and end are reported as handled, and every other info
                        // code is not.
                        setOnInfoListener { _, what, _ ->
                            when (what) {
                                MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                                    isPrepared = true
                                    hasRenderedFrame = true
                                    playbackError = false
                                    true
                                }

                                MediaPlayer.MEDIA_INFO_BUFFERING_START,
                                MediaPlayer.MEDIA_INFO_BUFFERING_END -> true

                                else -> false
                            }
                        }
                        // Moving the position to the duration keeps the slider at the end and lets
                        // togglePlayback rewind. Setting userPaused stops autoplay from restarting
                        // the video.
                        setOnCompletionListener {
                            pendingSeekMillis = null
                            positionMillis = fallbackVideoDurationMillis
                            isPlaying = false
                            userPaused = true
                            controlsVisible = true
                        }
                        // Returning true reports the error as handled to the VideoView. The page
                        // then shows its own error panel.
                        setOnErrorListener { _, _, _ ->
                            mediaPlayer = null
                            playbackError = true
                            isPrepared = false
                            isPlaying = false
                            hasRenderedFrame = false
                            controlsVisible = true
                            true
                        }
                        // Publishing the view starts the polling and autoplay effects, which are
                        // keyed on it.
                        videoView = this
                    }
                },
                modifier = videoTransform,
                onRelease = { view ->
                    positionMillis = runCatching { view.currentPosition }.getOrDefault(positionMillis)
                    view.stopPlayback()
                    view.tag = null
                    mediaPlayer = null
                    isPrepared = false
                    isPlaying = false
                    hasRenderedFrame = false
                    if (videoView == view) {
                        // Cleared only if it still points to the released view, so a newer view's
                        // reference is kept.
                        videoView = null
                    }
                },
                update = { view ->
                    val nextUrl = preparedVideoSource?.value ?: return@AndroidView
                    if (view.tag != nextUrl) {
                        // The tag holds the URI last given to this view, so setVideoURI runs once
                        // per new source. The state resets because a fresh preparation follows.
                        view.tag = nextUrl
                        isPrepared = false
                        isPlaying = false
                        hasRenderedFrame = false
                        playbackError = false
                        view.setVideoURI(Uri.parse(nextUrl))
                    }
                },
            )
        }
        // The spinner shows until the first frame renders or an error is reported.
        if (activePage && !hasRenderedFrame && !playbackError) {
            CircularProgressIndicator(
                color = colors.accent,
                strokeWidth = 3.dp,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(42.dp),
            )
        }
        if (activePage && playbackError) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp),
            ) {
                Text(
                    text = "Не удалось загрузить видео",
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "Проверь соединение и открой его ещё раз.",
                    color = Color.White.copy(alpha = 0.66f),
                    fontSize = 13.sp,
                )
                // Incrementing the token reruns the loading effect, which resets the view and
                // prepares the source again.
                Button(
                    onClick = { videoReloadToken = videoReloadToken + 1 },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primary,
                        contentColor = colors.onPrimary,
                    ),
                ) {
                    Text("Воспроизвести")
                }
            }
        }
        // The play button appears only when the video is prepared but not playing and the controls
        // are visible.
        AnimatedVisibility(
            visible = activePage &&
                isPrepared &&
                !isPlaying &&
                controlsVisible,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.StandardEasing,
                )
            ) +
                scaleIn(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceAnimations, 180),
                        easing = FentatroMotion.StandardEasing,
                    ),
                    initialScale = 0.88f,
                ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.ExitEasing,
                )
            ) +
                scaleOut(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceAnimations, 180),
                        easing = FentatroMotion.ExitEasing,
                    ),
                    targetScale = 0.88f,
                ),
        ) {
            ViewerCircleButton(
                vector = Icons.Outlined.PlayArrow,
                contentDescription = "Воспроизвести",
                onClick = togglePlayback,
            )
        }
        val seekControlsVisible = activePage && controlsVisible && isPrepared
        AnimatedVisibility(
            visible = seekControlsVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = (-68).dp)
                .fillMaxWidth(),
            enter = fadeIn(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.StandardEasing,
                )
            ),
            exit = fadeOut(
                animationSpec = tween(
                    durationMillis = motionDurationMillis(reduceAnimations, 180),
                    easing = FentatroMotion.ExitEasing,
                )
            ),
        ) {
            // The maximum is at least 1, so the range stays non-empty when the duration is
            // unknown: a duration of 0 gives 0f..1f.
            val sliderMax = fallbackVideoDurationMillis.coerceAtLeast(1).toFloat()
            Slider(
                value = (scrubPositionMillis ?: positionMillis.toFloat()).coerceIn(0f, sliderMax),
                onValueChange = { next ->
                    if (scrubPositionMillis == null) {
                        // Only the first change of a drag records whether the video was playing,
                        // and then pauses it.
                        resumeAfterScrub = isPlaying
                        videoView?.pause()
                        isPlaying = false
                    }
                    scrubPositionMillis = next
                },
                onValueChangeFinished = {
                    val target = scrubPositionMillis?.toInt() ?: positionMillis
                    scrubPositionMillis = null
                    pendingSeekMillis = target
                    lastSeekRequestAtMillis = SystemClock.uptimeMillis()
                    lastSeekTargetMillis = target
                    positionMillis = target
                    videoView?.seekTo(target)
                    if (resumeAfterScrub) {
                        // The seek has already been issued and its target stored as
                        // pendingSeekMillis. Playback restarts only if the video was playing when
                        // the drag began.
                        videoView?.start()
                        isPlaying = true
                        userPaused = false
                    }
                    resumeAfterScrub = false
                },
                valueRange = 0f..sliderMax,
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.accent,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
            )
        }
    }
}
