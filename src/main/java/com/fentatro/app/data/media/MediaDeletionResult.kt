/*
 * Reports which URLs, item keys and sessions a deletion touched, plus its failure count.
 */
package com.fentatro.app.data.media

data class MediaDeletionResult(
    val deletedUrls: Set<String>,
    val deletedItemKeys: Set<String>,
    val safeToRestoreItemKeys: Set<String>,
    val affectedSessionIds: Set<String>,
    val failedCount: Int
)
