package com.fentatro.app.ui.chat

/**
 * Opens a [RemoteMediaStream] for [url].
 */
interface RemoteMediaSource {
    /**
     * The returned stream is Closeable, and the caller must close it.
     */
    fun open(url: String): RemoteMediaStream
}
