/*
 * Combines the caller's claimed MIME type with the content resolver's type for an image Uri.
 */
package com.fentatro.app.data.features

import android.net.Uri

internal fun FeatureAiRepository.analyzeShieldImageClaimedMime(mimeType: String, uri: Uri): String {
    // A failing resolver lookup becomes null instead of throwing.
    val resolved = runCatching { context.contentResolver.getType(uri) }.getOrNull()
    return normalizedMimeType(mimeType, resolved)
}
