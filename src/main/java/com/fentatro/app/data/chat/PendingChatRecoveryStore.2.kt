/*
 * Keeps recovery checkpoints for chat replies that were interrupted or still in progress, and
 * finds them again by hashed account and by session. Each write path (upsert and outcome update)
 * ends in normalizePendingChatRecoveryCheckpoints. That step drops invalid or expired entries,
 * keeps one entry per assistant message id, orders entries newest first and caps their number. A
 * checkpoint that is already Failed, or Done with a reply, wins over later upserts for the same
 * assistant message. The lookup functions accept several account hashes and match a session id
 * against either the local or the server session id.
 */
package com.fentatro.app.data.chat

import java.security.MessageDigest
import java.util.Locale

/**
 * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
 */
internal const val PENDING_CHAT_RECOVERY_MAX_AGE_MS = 14L * 24L * 60L * 60L * 1000L

internal const val PENDING_CHAT_RECOVERY_MAX_ENTRIES = 64

/**
 * Trimming and lowercasing first make " User@X " and "user@x" hash the same. The SHA-256 hex
 * string is 64 characters long, so take(32) keeps the first 16 bytes of the digest.
 */
internal fun pendingChatRecoveryAccountHash(accountKey: String): String {
    return MessageDigest.getInstance("SHA-256")
        .digest(accountKey.trim().lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        .take(32)
}

/**
 * Blank keys are dropped before hashing and equal hashes collapse in the set, so an empty or
 * all-blank input gives an empty set.
 */
internal fun pendingChatRecoveryAccountHashes(accountKeys: Iterable<String>): Set<String> {
    return accountKeys.asSequence()
        .map(String::trim)
        .filter(String::isNotBlank)
        .map(::pendingChatRecoveryAccountHash)
        .toSet()
}

internal fun normalizePendingChatRecoveryCheckpoints(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    nowMs: Long,
    maxAgeMs: Long = PENDING_CHAT_RECOVERY_MAX_AGE_MS,
    maxEntries: Int = PENDING_CHAT_RECOVERY_MAX_ENTRIES,
): List<PendingChatRecoveryCheckpoint> {
    // distinctBy keeps the first occurrence in input order before the sort, which is why upsert
    // puts its replacement at the front. A negative maxEntries is clamped to 0 and yields an empty
    // list.
    return checkpoints.asSequence()
        .mapNotNull { checkpoint -> normalizedPendingChatRecoveryCheckpoint(checkpoint, nowMs, maxAgeMs) }
        .distinctBy { checkpoint -> checkpoint.assistantMessageId }
        .sortedByDescending(PendingChatRecoveryCheckpoint::savedAtMs)
        .take(maxEntries.coerceAtLeast(0))
        .toList()
}

private fun normalizedPendingChatRecoveryTerminalReply(
    reply: PendingChatRecoveryTerminalReply?,
): PendingChatRecoveryTerminalReply? {
    // Any exception while copying yields null. The caller then downgrades a Done checkpoint to
    // InFlight. The media type survives only as "image" or "video" after trimming and lowercasing,
    // so " Video " becomes "video" and "gif" becomes null.
    return runCatching {
        reply?.copy(
            imageUrl = reply.imageUrl?.trim()?.takeIf(String::isNotBlank),
            videoUrl = reply.videoUrl?.trim()?.takeIf(String::isNotBlank),
            generatedMediaType = reply.generatedMediaType?.trim()?.lowercase(Locale.ROOT)
                ?.takeIf { mediaType -> mediaType == "image" || mediaType == "video" },
            mediaPrompt = reply.mediaPrompt?.trim()?.takeIf(String::isNotBlank),
            chatFeatureKind = normalizedStoredChatFeatureKind(reply.chatFeatureKind),
            chatFeatureInputKind = normalizedStoredChatFeatureInputKind(
                reply.chatFeatureKind,
                reply.chatFeatureInputKind
            )
        )
    }.getOrNull()
}

/**
 * Returns null when the checkpoint is unusable or any step throws. Reads of outcome,
 * terminalReply, additionalAttachments and terminalError are each wrapped, so a failing read falls
 * back to InFlight, null or empty instead of dropping the whole checkpoint.
 */
internal fun normalizedPendingChatRecoveryCheckpoint(
    checkpoint: PendingChatRecoveryCheckpoint,
    nowMs: Long,
    maxAgeMs: Long,
): PendingChatRecoveryCheckpoint? {
    return runCatching {
        val rawOutcome = runCatching { checkpoint.outcome }.getOrNull()
            ?: PendingChatRecoveryOutcome.InFlight
        var outcome = rawOutcome
        val terminalReply = normalizedPendingChatRecoveryTerminalReply(
            runCatching { checkpoint.terminalReply }.getOrNull()
        )
        // A Done outcome without a usable reply cannot be replayed, so it is treated as still in
        // flight.
        if (outcome == PendingChatRecoveryOutcome.Done && terminalReply == null) {
            outcome = PendingChatRecoveryOutcome.InFlight
        }
        // The raw list sits in base only until the valid branch replaces it with the filtered
        // list.
        val rawAdditionalAttachments = runCatching { checkpoint.additionalAttachments }.getOrNull().orEmpty()
        val base = checkpoint.copy(
            accountHash = checkpoint.accountHash.trim(),
            serverSessionId = checkpoint.serverSessionId.trim(),
            localSessionId = checkpoint.localSessionId.trim(),
            userMessageId = checkpoint.userMessageId.trim(),
            assistantMessageId = checkpoint.assistantMessageId.trim(),
            visibleUserText = checkpoint.visibleUserText.trim(),
            chatFeatureKind = normalizedStoredChatFeatureKind(checkpoint.chatFeatureKind),
            chatFeatureInputKind = normalizedStoredChatFeatureInputKind(
                checkpoint.chatFeatureKind,
                checkpoint.chatFeatureInputKind
            ),
            additionalAttachments = rawAdditionalAttachments,
            outcome = outcome,
            terminalReply = terminalReply.takeIf { outcome == PendingChatRecoveryOutcome.Done },
            terminalError = runCatching { checkpoint.terminalError }.getOrNull()
                ?.trim()
                ?.takeIf { it.isNotBlank() && (outcome == PendingChatRecoveryOutcome.Interrupted || outcome == PendingChatRecoveryOutcome.Failed) }
        )
        // All five ids must be non-blank after trimming, both timestamps must be positive, and
        // savedAtMs must lie in the inclusive window. With nowMs = 2,000,000,000,000 and the
        // default age, the window is 1,998,790,400,000..2,000,000,000,000, so a savedAtMs in the
        // future is rejected as well.
        if (base.accountHash.isBlank() ||
            base.serverSessionId.isBlank() ||
            base.localSessionId.isBlank() ||
            base.userMessageId.isBlank() ||
            base.assistantMessageId.isBlank() ||
            base.assistantCreatedAtMs <= 0L ||
            base.sentAtMs <= 0L ||
            base.savedAtMs !in (nowMs - maxAgeMs)..nowMs
        ) {
            null
        } else {
            val attachment = normalizedStoredChatAttachment(checkpoint.attachment)
            // Extra attachments that repeat the primary attachment's memoryFileId or each other's
            // are removed, and at most seven are kept.
            val additionalAttachments = rawAdditionalAttachments
                .asSequence()
                .mapNotNull { additionalAttachment -> normalizedStoredChatAttachment(additionalAttachment) }
                .filterNot { additionalAttachment ->
                    additionalAttachment.memoryFileId == attachment?.memoryFileId
                }
                .distinctBy { additionalAttachment -> additionalAttachment.memoryFileId }
                .take(7)
                .toList()
            val envelope = normalizedPendingChatAttachmentSendEnvelope(checkpoint.attachmentSendEnvelope)
            // The general send envelope is kept only when all four of its ids equal the
            // checkpoint's trimmed ids.
            val currentEnvelope = normalizedPendingChatAttachmentSendEnvelope(checkpoint.sendEnvelope)
                ?.takeIf { envelope ->
                    envelope.serverSessionId == base.serverSessionId &&
                        envelope.localSessionId == base.localSessionId &&
                        envelope.userMessageId == base.userMessageId &&
                        envelope.assistantMessageId == base.assistantMessageId
                }
            // The attachment envelope only counts when an attachment exists and the envelope belongs to this message.
            val matchedEnvelope = attachment
                ?.takeIf { envelope != null &&
                    envelope.serverSessionId == base.serverSessionId &&
                    envelope.localSessionId == base.localSessionId &&
                    envelope.userMessageId == base.userMessageId &&
                    envelope.assistantMessageId == base.assistantMessageId
                }
                ?.let { envelope }
            // Without a matching attachment envelope, both the primary and the additional
            // attachments are cleared.
            val normalizedAttachment = attachment?.takeIf { matchedEnvelope != null }
            val normalizedAdditionalAttachments = additionalAttachments.takeIf { matchedEnvelope != null }
            // The matched attachment envelope also fills sendEnvelope when no valid current
            // envelope exists.
            base.copy(
                sendEnvelope = currentEnvelope ?: matchedEnvelope,
                attachment = normalizedAttachment,
                additionalAttachments = normalizedAdditionalAttachments.orEmpty(),
                attachmentSendEnvelope = matchedEnvelope,
            )
        }
    }.getOrNull()
}

/**
 * Replaces any entry with the same assistant message id, unless that entry is already terminal,
 * and then renormalizes the list.
 */
internal fun upsertPendingChatRecoveryCheckpoint(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    checkpoint: PendingChatRecoveryCheckpoint,
    nowMs: Long,
): List<PendingChatRecoveryCheckpoint> {
    // A terminal entry is kept unchanged, including its old savedAtMs, so a late InFlight write
    // cannot undo a finished or failed reply.
    val existingTerminal = checkpoints.firstOrNull { existing ->
        existing.assistantMessageId == checkpoint.assistantMessageId
    }?.takeIf { existing -> existing.hasAbsorbingTerminalOutcome() }
    val replacement = existingTerminal ?: checkpoint
    // Putting the replacement first makes it the copy that distinctBy keeps.
    val updated = listOf(replacement) + checkpoints.filterNot { existing ->
        existing.assistantMessageId == checkpoint.assistantMessageId
    }
    return normalizePendingChatRecoveryCheckpoints(updated, nowMs)
}

/**
 * Interrupted is not absorbing, so a retried send can overwrite it. Done counts only when a reply
 * is present.
 */
private fun PendingChatRecoveryCheckpoint.hasAbsorbingTerminalOutcome(): Boolean {
    val rawOutcome = runCatching { outcome }.getOrNull() ?: PendingChatRecoveryOutcome.InFlight
    return rawOutcome == PendingChatRecoveryOutcome.Failed ||
        rawOutcome == PendingChatRecoveryOutcome.Done && terminalReply != null
}

/**
 * Returns null when the id is blank, no entry matches, or Done is requested without a reply.
 */
internal fun updatePendingChatRecoveryOutcome(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    assistantMessageId: String,
    outcome: PendingChatRecoveryOutcome,
    terminalReply: PendingChatRecoveryTerminalReply? = null,
    terminalError: String? = null,
    nowMs: Long,
): List<PendingChatRecoveryCheckpoint>? {
    if (assistantMessageId.isBlank()) return null
    val current = checkpoints.firstOrNull { checkpoint ->
        checkpoint.assistantMessageId == assistantMessageId
    } ?: return null
    // Rejecting this case here avoids a silent downgrade to InFlight during normalization.
    if (outcome == PendingChatRecoveryOutcome.Done && terminalReply == null) return null
    val updated = upsertPendingChatRecoveryCheckpoint(
        checkpoints = checkpoints,
        checkpoint = current.copy(
            savedAtMs = nowMs,
            outcome = outcome,
            terminalReply = terminalReply.takeIf { outcome == PendingChatRecoveryOutcome.Done },
            terminalError = terminalError.takeIf {
                // An error text is stored only for Interrupted or Failed, which matches the rule
                // applied during normalization.
                outcome == PendingChatRecoveryOutcome.Interrupted || outcome == PendingChatRecoveryOutcome.Failed
            },
        ),
        nowMs = nowMs,
    )
    // The result is null when the stored entry does not end up with the requested outcome. That
    // happens when an absorbing entry kept its own outcome, when normalization removed the entry,
    // or when a Done reply was discarded and the entry fell back to InFlight.
    return updated.takeIf { candidates ->
        candidates.any { checkpoint ->
            checkpoint.assistantMessageId == assistantMessageId && checkpoint.outcome == outcome
        }
    }
}

/**
 * Convenience overload for a single account hash.
 */
internal fun selectPendingChatRecoveryCheckpoint(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    accountHash: String,
    sessionId: String?,
): PendingChatRecoveryCheckpoint? {
    return selectPendingChatRecoveryCheckpoint(
        checkpoints = checkpoints,
        accountHashes = setOf(accountHash),
        sessionId = sessionId,
    )
}

internal fun selectPendingChatRecoveryCheckpoint(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    accountHashes: Set<String>,
    sessionId: String?,
): PendingChatRecoveryCheckpoint? {
    // Blank hashes are ignored, so a set holding only blank hashes matches nothing.
    val hashes = accountHashes.filter(String::isNotBlank).toSet()
    if (hashes.isEmpty() || sessionId.isNullOrBlank()) return null
    // Returns the first match in list order, which is the most recently saved entry once the list
    // has been normalized.
    return checkpoints.firstOrNull { checkpoint ->
        checkpoint.accountHash in hashes &&
            (checkpoint.localSessionId == sessionId || checkpoint.serverSessionId == sessionId)
    }
}

internal fun pendingChatRecoveryCheckpointsForSession(
    checkpoints: List<PendingChatRecoveryCheckpoint>,
    accountHashes: Set<String>,
    sessionId: String,
): List<PendingChatRecoveryCheckpoint> {
    val hashes = accountHashes.filter(String::isNotBlank).toSet()
    if (hashes.isEmpty() || sessionId.isBlank()) return emptyList()
    // The filter keeps the list's order, so normalized input stays newest first.
    return checkpoints.filter { checkpoint ->
        checkpoint.accountHash in hashes &&
            (checkpoint.localSessionId == sessionId || checkpoint.serverSessionId == sessionId)
    }
}
