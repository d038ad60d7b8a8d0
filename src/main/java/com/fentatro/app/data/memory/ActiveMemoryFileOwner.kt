/*
 * Pairs an auth session snapshot with an account hash and hash set.
 */
package com.fentatro.app.data.memory

import com.fentatro.app.data.auth.AuthSessionSnapshot

private data class ActiveMemoryFileOwner(
    val session: AuthSessionSnapshot,
    val accountHash: String,
    val accountHashes: Set<String>,
)
