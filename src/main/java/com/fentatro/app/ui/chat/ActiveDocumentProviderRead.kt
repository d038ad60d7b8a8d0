/*
 * Pairs a document-provider read with one-shot cancellation: both installOrClose and cancel check
 * and set shared state under the lock, so whichever runs second sees the other's effect and the
 * stream is closed either by the rejected install or by cancel.
 */
package com.fentatro.app.ui.chat

import android.os.CancellationSignal
import java.io.InputStream

internal class ActiveDocumentProviderRead {
    val cancellationSignal: CancellationSignal = CancellationSignal()
    private val lock = Any()
    private var inputStream: InputStream? = null
    private var cancelled = false

    fun installOrClose(input: InputStream): Boolean {
        val installed = synchronized(lock) {
            if (cancelled) {
                false
            } else {
                inputStream = input
                true
            }
        }
        // A rejected stream is closed outside the lock, and any failure while closing it is
        // ignored.
        if (!installed) {
            runCatching { input.close() }
        }
        return installed
    }

    fun cancel() {
        val inputToClose = synchronized(lock) {
            // Repeat calls return early, so cancellation is launched at most once.
            if (cancelled) return
            cancelled = true
            inputStream.also { inputStream = null }
        }
        launchDocumentProviderCancellation(
            scope = chatDocumentProviderCancellationScope,
            cancelSignal = cancellationSignal::cancel,
            closeInput = inputToClose?.let { input -> { input.close() } }
        )
    }
}
