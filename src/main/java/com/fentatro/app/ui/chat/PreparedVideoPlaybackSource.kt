package com.fentatro.app.ui.chat

import java.io.File

/**
 * temporaryFile defaults to null, so value alone can describe the source.
 */
data class PreparedVideoPlaybackSource(
    val value: String,
    val temporaryFile: File? = null,
)

/** Deletes the temporary copy a prepared source owns; a null source or one without a copy is a no-op. */
internal fun releasePreparedVideoSource(source: PreparedVideoPlaybackSource?) {
    source?.temporaryFile?.delete()
}
