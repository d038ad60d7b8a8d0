/*
 * Immutable pair of nullable values with no logic.
 */
package com.fentatro.app.data.media

import com.fentatro.app.domain.models.MediaKind

internal data class MediaUrlCandidate(
    val rawUrl: String?,
    val kind: MediaKind?,
)
