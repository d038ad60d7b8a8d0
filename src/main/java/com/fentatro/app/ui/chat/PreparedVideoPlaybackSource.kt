package com.fentatro.app.ui.chat

import java.io.File

/**
 * temporaryFile defaults to null, so value alone can describe the source.
 */
data class PreparedVideoPlaybackSource(
    val value: String,
    val temporaryFile: File? = null,
)
