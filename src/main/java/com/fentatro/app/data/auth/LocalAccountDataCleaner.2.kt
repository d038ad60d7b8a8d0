/*
 * Holds the names of account-scoped SharedPreferences files, cache entries and files-directory
 * folders, and provides helpers that delete such data without stopping at the first failure.
 * runAccountCleanupSteps runs every step and merges any errors into one failure. clearCacheEntry
 * deletes a plain file, but for a directory it calls clearDirectoryContents, which empties the
 * directory and leaves it in place.
 */
package com.fentatro.app.data.auth

import java.io.File

internal val accountScopedSharedPreferences = listOf(
    "fentatro_chat_privacy",
    "fentatro_chat_drafts",
    "fentatro_pending_gen",
    "fentatro_pending_chat_recovery",
    "fentatro_uploaded_media",
    "fentatro_hidden_media",
    "fentatro_notification_feed",
    "fentatro_report_badge",
    "fentatro_diagnostics",
    "brief_snapshot",
    "brief_card_actions",
    "calendar_consent_preferences",
    "fentatro_push_session",
)

internal val accountScopedCacheEntries = listOf(
    "images",
    "videos",
    "chat_documents",
    "voice_transcription",
    "brief-today.mp3",
    "brand-loops",
)

internal val accountScopedFileDirectories = listOf(
    "chat_images",
    "profile_avatars",
    "profile_avatar_accounts",
)

internal suspend fun runAccountCleanupSteps(steps: List<suspend () -> Unit>): Result<Unit> {
    // Steps run in list order, and a throwing step does not prevent later steps from running.
    val failures = steps.mapNotNull { step ->
        runCatching { step() }.exceptionOrNull()
    }
    return if (failures.isEmpty()) {
        Result.success(Unit)
    } else {
        // For example, if two of five steps throw, the message says "2 step(s)" and both
        // exceptions are attached as suppressed.
        Result.failure(IllegalStateException("Account data cleanup failed in ${failures.size} step(s)").apply {
            failures.forEach(::addSuppressed)
        })
    }
}

internal fun clearDirectoryContents(directory: File): Boolean {
    // A missing directory counts as already cleared, but an existing path that is not a directory
    // fails.
    if (!directory.exists()) return true
    if (!directory.isDirectory) return false
    val directoryPath = runCatching { directory.canonicalFile }.getOrNull() ?: return false
    // listFiles returns null when the directory cannot be read, which is reported as failure.
    val children = directoryPath.listFiles() ?: return false
    // The trailing separator stops a sibling from matching: for /c/images the prefix is
    // "/c/images/", so /c/images2/x does not match.
    val containedPrefix = directoryPath.path.trimEnd(File.separatorChar) + File.separator
    // Every child is attempted even after a failure; the result reports whether all were cleared.
    return children.map { child ->
        val childPath = runCatching { child.canonicalFile }.getOrNull() ?: return@map false
        if (!childPath.path.startsWith(containedPrefix)) {
            // A symlink inside the directory must be removed, not followed.
            // Its canonical target can be outside this directory, but the symlink itself is owned here.
            child.delete()
        } else {
            child.deleteRecursively()
        }
    }.all { it }
}

/**
 * A missing entry counts as cleared; a directory is emptied but kept.
 */
internal fun clearCacheEntry(entry: File): Boolean =
    if (!entry.exists()) {
        true
    } else if (entry.isDirectory) {
        clearDirectoryContents(entry)
    } else {
        entry.delete()
    }
