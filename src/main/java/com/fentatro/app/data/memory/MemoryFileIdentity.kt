/*
 * Value-equal key pairing an account hash with a memory file id.
 */
package com.fentatro.app.data.memory

internal data class MemoryFileIdentity(
    val accountHash: String,
    val fileId: String,
)
