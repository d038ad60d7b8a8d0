/*
 * Locally prepared avatar file with the MIME type and filename sent on upload.
 */
package com.fentatro.app.data.profile

import java.io.File

data class PreparedProfileAvatar(
    internal val file: File,
    val mimeType: String,
    val filename: String,
)
