/*
 * Connects a VideoView and its MediaPlayer to Compose state holders for one gallery page, and
 * reads and writes every holder through thin accessor functions. A lifecycle effect registers an
 * observer. On pause or stop, the observer clears the foreground flag, stores the playback
 * position and pauses. On disposal, the effect removes the observer and pauses the view. When the
 * player is prepared, the code stores the player, records the duration, seeks back to the stored
 * position and decides whether to autoplay. The position holder is shared: lifecycle events, seek
 * completion, the tick toggle and disposal write it, and the prepare callback reads it to resume.
 */
package com.fentatro.app.ui.media

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fentatro.app.ui.chat.PreparedVideoPlaybackSource

// State readers and writers of the gallery video page, and the lifecycle, playback and
// disposal callbacks that drive its video view.
private fun currentVideoView(state: MutableState<VideoView?>): VideoView? = state.value

private fun currentPlayer(state: MutableState<MediaPlayer?>): MediaPlayer? = state.value

private fun isResumable(state: MutableState<Boolean>): Boolean = state.value

private fun wasPlaying(state: MutableState<Boolean>): Boolean = state.value

private fun setPrepared(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setWasPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUserPaused(state: MutableState<Boolean>): Boolean = state.value

private fun isBuffering(state: MutableState<Boolean>): Boolean = state.value

private fun setAutoPaused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPendingStart(state: MutableState<Boolean>): Boolean = state.value

private fun setReleased(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setPendingStart(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isShowingFrame(state: MutableState<Boolean>): Boolean = state.value

private fun savedPosition(state: MutableIntState): Int = state.intValue

private fun setShowingFrame(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun currentSource(state: MutableState<PreparedVideoPlaybackSource?>): PreparedVideoPlaybackSource? = state.value

private fun currentPositionMs(state: MutableIntState): Int = state.intValue

private fun durationMs(state: MutableIntState): Int = state.intValue

private fun currentScale(state: MutableState<Float?>): Float? = state.value

private fun pendingSeekMs(state: MutableState<Int?>): Int? = state.value

private fun isControlsVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun lastTapTime(state: MutableLongState): Long = state.longValue

private fun lastSeekPosition(state: MutableIntState): Int = state.intValue

private fun zoomLevel(state: MutableFloatState): Float = state.floatValue

private fun dragOffset(state: MutableState<Offset>): Offset = state.value

private fun setDragOffset(state: MutableState<Offset>, offset: Offset) {
    state.value = offset
}

private fun restoredPosition(state: MutableIntState): Int = state.intValue

private fun lastRenderedIndex(state: MutableIntState): Int = state.intValue

private fun isInForeground(state: MutableState<Boolean>): Boolean = state.value

private fun setInForeground(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCurrentPositionMs(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPendingSeekMs(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setDurationMs(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPlayer(state: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    state.value = player
}

private fun setVideoView(state: MutableState<VideoView?>, view: VideoView?) {
    state.value = view
}

private fun isActivePage(state: State<Boolean>): Boolean = state.value

/**
 * Builds the body of a DisposableEffect. The observer passes each event on with the same holders.
 * On dispose, the observer is removed first, then the view that the holder points to at that
 * moment is paused, not the view present when the effect started.
 */
private fun galleryVideoLifecycleEffect(
    owner: LifecycleOwner,
    inForeground: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    currentPositionMs: MutableIntState,
    wasPlaying: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    val observer =
        LifecycleEventObserver { _, event ->
            onGalleryVideoLifecycleEvent(scope, inForeground, videoView, currentPositionMs, wasPlaying, event)
        }
    owner.lifecycle.addObserver(observer)
    return scope.onDispose {
        owner.lifecycle.removeObserver(observer)
        currentVideoView(videoView)?.pause()
    }
}

// Remembers the playback position and pauses the video when the screen leaves the foreground.
private fun onGalleryVideoLifecycleEvent(
    scope: DisposableEffectScope,
    inForeground: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    currentPositionMs: MutableIntState,
    wasPlaying: MutableState<Boolean>,
    event: Lifecycle.Event,
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            setInForeground(inForeground, true)
        }

        Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP -> {
            setInForeground(inForeground, false)
            val view = currentVideoView(videoView)
            if (view != null) {
                // If currentPosition throws, the last stored value is kept, and the result is
                // clamped to zero or more. For example, with 4200 stored and a failing read, the
                // position stays 4200.
                setCurrentPositionMs(
                    currentPositionMs,
                    runCatching { view.currentPosition }
                        .getOrDefault(currentPositionMs(currentPositionMs))
                        .coerceAtLeast(0),
                )
                view.pause()
            }
            // The playing flag is cleared even when no view is attached, so a later tick does not
            // treat the video as playing.
            setWasPlaying(wasPlaying, false)
        }

        else -> {}
    }
}

// Toggles playback; a video that has reached its end starts over from the beginning.
private fun onGalleryVideoTick(
    videoView: MutableState<VideoView?>,
    isActivePage: Boolean,
    wasPlaying: MutableState<Boolean>,
    autoPaused: MutableState<Boolean>,
    resumable: MutableState<Boolean>,
    durationMs: MutableIntState,
    currentPositionMs: MutableIntState,
    pendingStart: MutableState<Boolean>,
) {
    // With no view, nothing changes, and pendingStart is not set either.
    val view = currentVideoView(videoView) ?: return
    // If isPlaying throws, the recorded playing flag stands in, so a failing query still takes a
    // branch based on the last known state.
    val isCurrentlyPlaying = runCatching { view.isPlaying }.getOrDefault(wasPlaying(wasPlaying))
    if (isCurrentlyPlaying) {
        view.pause()
        setWasPlaying(wasPlaying, false)
        setAutoPaused(autoPaused, true)
    } else if (resumable.value && isActivePage) {
        // Rewinds a finished video. With duration 10000 and position 10000, it seeks to 0 and
        // restarts. With a duration of 0 (not yet known), the rewind is skipped and start() runs
        // from the current spot.
        if (durationMs.value > 0 && currentPositionMs.value >= durationMs.value) {
            view.seekTo(0)
            setCurrentPositionMs(currentPositionMs, 0)
        }
        view.start()
        setWasPlaying(wasPlaying, true)
        setAutoPaused(autoPaused, false)
    }
    // Reached on every path past the null check, so the next tap toggles controls instead of
    // arming.
    setPendingStart(pendingStart, true)
}

/**
 * The first tap only sets pendingStart; each tap after that toggles the controls. A tick also sets
 * pendingStart, so after any tick every tap toggles controls.
 */
private fun onGalleryVideoTapOrPlay(
    pendingStart: MutableState<Boolean>,
    toggleControls: () -> Unit,
) {
    if (!pendingStart.value) {
        setPendingStart(pendingStart, true)
    } else {
        toggleControls()
    }
}

private fun onGalleryVideoPrepared(
    view: VideoView,
    player: MutableState<MediaPlayer?>,
    currentPositionMs: MutableIntState,
    pendingSeekMs: MutableState<Int?>,
    durationMs: MutableIntState,
    prepared: MutableState<Boolean>,
    showingFrame: MutableState<Boolean>,
    isActivePage: State<Boolean>,
    autoPaused: MutableState<Boolean>,
    wasPlaying: MutableState<Boolean>,
    mediaPlayer: MediaPlayer,
) {
    setPlayer(player, mediaPlayer)
    // With looping off, playback stops at the end, which lets the tick rewind from position ≥
    // duration.
    mediaPlayer.isLooping = false
    // When a seek finishes, the holder gets the player's real position and the pending seek is
    // cleared, so the UI stops showing the target.
    mediaPlayer.setOnSeekCompleteListener { completedPlayer ->
        setCurrentPositionMs(currentPositionMs, completedPlayer.currentPosition.coerceAtLeast(0))
        setPendingSeekMs(pendingSeekMs, null)
    }
    // A negative duration from the player is stored as 0, and the rewind check and the restore
    // clamp treat 0 as unknown.
    setDurationMs(durationMs, mediaPlayer.duration.coerceAtLeast(0))
    setPrepared(prepared, true)
    setShowingFrame(showingFrame, false)
    // Restores the stored position, clamped to the duration. For example, 15000 stored with a
    // 12000 duration seeks to 12000. A stored 0, or a duration of 0, gives 0 and no seek.
    val seekMs = currentPositionMs(currentPositionMs).coerceIn(0, durationMs(durationMs))
    if (seekMs > 0) {
        // The pending target is set before seekTo, so the seek-complete listener is the one that
        // clears it.
        setPendingSeekMs(pendingSeekMs, seekMs)
        view.seekTo(seekMs)
    }
    // The autoplay check receives a prepared player and no error. The user-paused input is read
    // from the autoPaused holder, which the tick sets when it pauses.
    if (shouldAutoPlayGalleryVideo(
            activePage = isActivePage(isActivePage),
            isPrepared = true,
            userPaused = isUserPaused(autoPaused),
            playbackError = false,
        )
    ) {
        view.start()
        // The playing flag is set only when autoplay actually starts. Otherwise it keeps its prior
        // value.
        setWasPlaying(wasPlaying, true)
    }
}

private fun onGalleryVideoDispose(
    currentPositionMs: MutableIntState,
    player: MutableState<MediaPlayer?>,
    prepared: MutableState<Boolean>,
    wasPlaying: MutableState<Boolean>,
    isReleased: MutableState<Boolean>,
    videoView: MutableState<VideoView?>,
    view: VideoView,
) {
    // The position is read before stopPlayback, because stopping the VideoView releases its player
    // and later reads could not give the real position. If the read throws, the stored value is
    // kept.
    val savedPosition =
        runCatching { view.currentPosition }
            .getOrDefault(currentPositionMs(currentPositionMs))
    setCurrentPositionMs(currentPositionMs, savedPosition.coerceAtLeast(0))
    view.stopPlayback()
    setPlayer(player, null)
    setPrepared(prepared, false)
    setWasPlaying(wasPlaying, false)
    setReleased(isReleased, false)
    // The view holder is cleared only if it still points to this view, so a newer view stored in
    // the meantime is not erased.
    if (currentVideoView(videoView) === view) {
        setVideoView(videoView, null)
    }
}
