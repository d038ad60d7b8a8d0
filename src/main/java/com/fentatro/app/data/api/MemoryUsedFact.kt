package com.fentatro.app.data.api

/**
 * A memory fact the answer drew on: its id, for opening the fact, and the label shown for it.
 */
data class MemoryUsedFact(
    val id: String,
    val label: String,
)
