/*
 * Fetches media from a URL on the IO dispatcher and passes the stream to a MediaStoreWriter,
 * returning whether that write succeeded. A spec is built from the kind, the stream's content type
 * and nowMillis.
 */
package com.fentatro.app.ui.chat

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatMediaSaver(
    private val source: RemoteMediaSource,
    private val writer: MediaStoreWriter,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
  suspend fun save(
      url: String,
      kind: ChatMediaKind,
      requireCompatibleContentType: Boolean = false,
  ): Boolean = withContext(Dispatchers.IO) {
    try {
      source.open(url).use { stream ->
        if (requireCompatibleContentType &&
            !isCompatibleMediaContentType(stream.contentType, kind)
        ) {
          // An incompatible type skips the write and returns false, and use still closes the
          // stream.
          return@use false
        }
        writer.write(
            specFor(kind, stream.contentType, nowMillis()),
            stream.input,
        )
      }
    } catch (error: CancellationException) {
      throw error
    } catch (_: Exception) {
      false
    }
  }
}
