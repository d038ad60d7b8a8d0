package com.fentatro.app.data.memory

/** Identifies a memory file of one account together with its local URIs. */
data class PendingMemoryFileOwnerHint(
    val fileId: String,
    val accountHash: String,
    val localUris: List<String> = emptyList(),
)
