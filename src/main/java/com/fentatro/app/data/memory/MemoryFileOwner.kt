/*
 * Private value type wrapping a single session epoch, compared by value.
 */
package com.fentatro.app.data.memory

private data class MemoryFileOwner(
    val sessionEpoch: Long,
)
