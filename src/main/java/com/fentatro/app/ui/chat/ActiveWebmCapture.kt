/*
 * Tracks one recording attempt by token: a MediaRecorder attaches only while the attempt is not
 * cancelled, and stop requests accumulate, with the manual-stop flag staying true once set.
 */
package com.fentatro.app.ui.chat

import android.media.MediaRecorder
import java.io.File

internal class ActiveWebmCapture(val token: Long) {
    private var recorder: MediaRecorder? = null

    @Volatile var file: File? = null

    @Volatile var cancelled = false
        private set

    @Volatile var stopRequested = false
        private set

    @Volatile var manuallyStopped = false
        private set

    fun attachRecorder(value: MediaRecorder): Boolean = synchronized(this) {
        if (cancelled) return false
        recorder = value
        return true
    }

    fun detachRecorder(value: MediaRecorder) = synchronized(this) {
        // The identity check means detaching a stale recorder leaves a newer one attached.
        if (recorder === value) recorder = null
    }

    val isRecordingStarted: Boolean
        @Synchronized get() = recorder != null && !cancelled

    fun requestStop(manuallyStopped: Boolean) = synchronized(this) {
        stopRequested = true
        this.manuallyStopped = this.manuallyStopped || manuallyStopped
    }

    fun cancel() {
        cancelled = true
        // Cancel counts as a non-manual stop, so it never sets manuallyStopped.
        requestStop(manuallyStopped = false)
    }
}
