/*
 * Identifies one item to delete by its source type and id.
 */
package com.fentatro.app.data.media

data class MediaDeletionTarget(
    val sourceType: String,
    val id: String
)
