/*
 * Carries the item keys a trash mutation reports as succeeded and as failed; both sets default to
 * empty.
 */
package com.fentatro.app.data.media

data class MediaTrashMutationResult(
    val succeededItemKeys: Set<String> = emptySet(),
    val failedItemKeys: Set<String> = emptySet(),
)
