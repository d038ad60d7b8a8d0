/*
 * Tracks one generation at a time. Launch starts the coroutine with a fresh StreamingRun and
 * stores its Job. Meanwhile setActive, the progress and content updates, and clearActive maintain
 * the ActiveChatStream snapshot that readers get through active. Progress and content updates
 * whose message id differs from the active stream's are ignored, as are any updates made while no
 * stream is set.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the mutable lifecycle state for a single in-flight generation: the job
 * handle, the active stream and the checkpoint interval.
 */
internal class StreamingCoordinator(
    private val checkpointIntervalNanos: Long = DEFAULT_CHECKPOINT_INTERVAL_NANOS,
) {
    private var streamJob: Job? = null
    private var activeStream: ActiveChatStream? = null

    /**
     * This is false when nothing was launched, after cancelJob, or once the job has completed or
     * been cancelled.
     */
    val hasActiveJob: Boolean
        get() = streamJob?.isActive == true

    fun launch(
        scope: CoroutineScope,
        block: suspend CoroutineScope.(StreamingRun) -> Unit,
    ): Job {
        val run = StreamingRun(checkpointIntervalNanos)
        // Each launch gets its own StreamingRun, so checkpoint throttling starts over with no
        // previous checkpoint.
        return scope.launch { block(run) }.also { streamJob = it }
    }

    fun cancelJob() {
        streamJob?.cancel()
        streamJob = null
    }

    fun setActive(stream: ActiveChatStream) {
        activeStream = stream
    }

    val active: ActiveChatStream?
        get() = activeStream

    fun recordNetworkProgress(messageId: String, observedAtMs: Long) {
        val current = activeStream ?: return
        if (current.messageId != messageId) return
        // The helper returns the same instance when the timestamp is unchanged, so no new snapshot
        // is made.
        activeStream = current.withNetworkProgressAt(observedAtMs)
    }

    fun updateVisibleContent(messageId: String, visibleContent: String) {
        val current = activeStream ?: return
        if (current.messageId != messageId) return
        activeStream = current.withVisibleContent(visibleContent)
    }

    fun clearActive() {
        activeStream = null
    }

    companion object {
        // 100 ms between persistence checkpoints.
        private const val DEFAULT_CHECKPOINT_INTERVAL_NANOS = 100_000_000L
    }
}
