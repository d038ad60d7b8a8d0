package com.fentatro.app.data.media

import com.fentatro.app.domain.models.MediaItem

/**
 * Trashed item together with the index key and chat aliases it held at delete time;
 * deletionPendingSince marks pending final deletion.
 */
data class TrashEntry(
    val item: MediaItem,
    /** The identity key under which the item was indexed in the live store. */
    val identityKey: String,
    /** The chat-alias URLs that were merged into this item's slot at delete time. */
    val chatAliasUrls: Set<String>,
    /** Timestamp when the item moved to trash. */
    val trashedAt: Long,
    /** Size in bytes captured at trash time, if known. */
    val sizeBytes: Long? = null,
    /** Timestamp when the record became pending final deletion; `null` while not pending. */
    val deletionPendingSince: Long? = null,
)
