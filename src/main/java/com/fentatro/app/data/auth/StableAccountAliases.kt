/*
 * Pairs one primary account key with a set of account keys.
 */
package com.fentatro.app.data.auth

data class StableAccountAliases(
    val primaryKey: String,
    val allKeys: Set<String>,
)
