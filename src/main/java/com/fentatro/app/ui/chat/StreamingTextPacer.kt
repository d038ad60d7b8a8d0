/*
 * Paces streamed text onto the screen. append adds each delta to an immutable state and publishes
 * the first frame at once. It then starts a coroutine ticker that reveals more text every
 * frameDelayMillis and hands each snapshot to onFrame. drain suspends until all safely visible
 * text is shown, and cancel stops every later frame.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

internal class StreamingTextPacer(
    private val scope: CoroutineScope,
    private val frameDelayMillis: Long = DEFAULT_FRAME_DELAY_MILLIS,
    private val onFrame: (StreamingTextPacerSnapshot) -> Unit,
) {
    init {
        require(frameDelayMillis > 0)
    }

    private var state: StreamingTextPacerState = StreamingTextPacerState()
    private var frameJob: Job? = null
    /**
     * Bumped for each new ticker and on cancel; a ticker loop exits once its captured value no
     * longer matches this one.
     */
    private var generation: Long = 0L
    private var cancelled: Boolean = false
    /**
     * Lets the first delta appear without waiting a full frame delay.
     */
    private var hasPublishedFrame: Boolean = false

    val snapshot: StreamingTextPacerSnapshot
        get() = state.snapshot()

    fun append(delta: String): StreamingTextPacerSnapshot {
        if (cancelled || delta.isEmpty()) return snapshot
        state = state.append(delta)
        if (!hasPublishedFrame) {
            publishNextFrame()
        }
        ensureTicker()
        return snapshot
    }

    suspend fun drain(): StreamingTextPacerSnapshot {
        if (cancelled) return snapshot
        if (!hasPublishedFrame && !state.isDrained) {
            publishNextFrame()
        }
        // Loops because appends made while joining can leave text pending after the ticker
        // finishes.
        while (!cancelled && !state.isDrained) {
            ensureTicker()
            val activeJob = frameJob
            if (activeJob == null) {
                yield()
            } else {
                activeJob.join()
            }
        }
        return snapshot
    }

    fun cancel() {
        if (cancelled) return
        cancelled = true
        // Invalidates the running ticker's generation, so it exits even if it is between its delay
        // and a publish.
        generation += 1L
        frameJob?.cancel()
        frameJob = null
    }

    private fun ensureTicker() {
        // Keeps at most one ticker active; a drained or cancelled pacer starts none.
        if (cancelled || state.isDrained || frameJob?.isActive == true) return
        generation += 1L
        val tickerGeneration = generation
        frameJob = scope.launch {
            while (isActive && !cancelled && tickerGeneration == generation && !state.isDrained) {
                delay(frameDelayMillis)
                if (!isActive || cancelled || tickerGeneration != generation) break
                publishNextFrame()
            }
        }
    }

    private fun publishNextFrame() {
        if (cancelled) return
        val nextState = state.advance()
        // Skips the callback when nothing new can be revealed, for example when only a trailing
        // high surrogate is pending.
        if (nextState.visibleEnd == state.visibleEnd) return
        state = nextState
        hasPublishedFrame = true
        onFrame(nextState.snapshot())
    }

    private fun StreamingTextPacerState.snapshot(): StreamingTextPacerSnapshot {
        return StreamingTextPacerSnapshot(
            receivedText = receivedText,
            visibleText = visibleText,
            isDrained = isDrained,
        )
    }

    private companion object {
        const val DEFAULT_FRAME_DELAY_MILLIS = 40L
    }
}
