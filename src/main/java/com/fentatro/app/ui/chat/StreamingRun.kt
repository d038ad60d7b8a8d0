package com.fentatro.app.ui.chat

/**
 * Per-stream run state passed into a single generation coroutine and used
 * to throttle persistence checkpoints.
 */
internal class StreamingRun(
    private val checkpointIntervalNanos: Long,
) {
    private var lastCheckpointNanos: Long? = null

    /**
     * A force bypasses the interval. The first call is always due because no checkpoint has been
     * recorded.
     */
    fun isCheckpointDue(force: Boolean, nowNanos: Long): Boolean =
        force || shouldPersistStreamingDelta(lastCheckpointNanos, nowNanos, checkpointIntervalNanos)

    fun recordCheckpoint(nowNanos: Long) {
        lastCheckpointNanos = nowNanos
    }
}
