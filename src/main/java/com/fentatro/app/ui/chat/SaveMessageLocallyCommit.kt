/*
 * Runs the given commit lambda once and returns its Boolean result unchanged.
 */
package com.fentatro.app.ui.chat

internal suspend fun commitTransientMessageLocally(
    commitTransientMessage: () -> Boolean,
): Boolean = commitTransientMessage()
