package com.fentatro.app.ui.chat

import java.io.Closeable
import java.io.InputStream

/**
 * A remote media stream with its content type and, when known, its length.
 */
interface RemoteMediaStream : Closeable {
    val contentType: String?
    /**
     * Defaults to null, so implementations override this only when the length is known.
     */
    val contentLength: Long? get() = null
    val input: InputStream
}
