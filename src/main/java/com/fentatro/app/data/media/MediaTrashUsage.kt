/*
 * Immutable holder of three numbers with no logic.
 */
package com.fentatro.app.data.media

data class MediaTrashUsage(
    val itemCount: Int,
    val knownBytes: Long,
    val unknownCount: Int,
)
