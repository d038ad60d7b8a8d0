/*
 * Combines the claimed MIME type with the content resolver's type for a study source file.
 */
package com.fentatro.app.data.features

import android.net.Uri

internal fun FeatureAiRepository.generateStudyFromFileResolvedMime(mimeType: String, uri: Uri): String {
    // Resolver failures become null, so normalizedMimeType gets only the claimed type.
    val resolved = runCatching { context.contentResolver.getType(uri) }.getOrNull()
    return normalizedMimeType(mimeType, resolved)
}
