/*
 * Holds a set of account key strings together with a completed flag.
 */
package com.fentatro.app.data.auth

data class AccountScopedCompletion(
    val accountKeys: Set<String>,
    val completed: Boolean,
)
