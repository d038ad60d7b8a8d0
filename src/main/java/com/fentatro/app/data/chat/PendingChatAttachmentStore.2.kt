/*
 * Cleans up and maintains the pending chat attachment drafts that are stored per account and
 * route, so that malformed, blank or contradictory data never reaches callers. Each list operation
 * first passes drafts through normalizedPendingChatAttachmentDraft, which trims strings, clamps
 * numbers and returns null for anything it cannot repair. A draft slot is keyed by the pair of
 * accountHash and route. Upsert puts a draft at the head of the list, and rollback restores an
 * earlier draft only when the stored one still equals the expected one. The snapshot and selection
 * helpers split a decoded list into active and retired drafts by age and count.
 */
package com.fentatro.app.data.chat

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.Locale

internal const val PENDING_CHAT_ATTACHMENTS_PREFERENCES = "fentatro_pending_chat_attachments"
/**
 * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
 */
internal const val PENDING_CHAT_ATTACHMENT_MAX_AGE_MILLIS = 14L * 24L * 60L * 60L * 1000L
/**
 * Upper bound on active drafts per account in pendingChatAttachmentAccountSnapshot; older valid
 * drafts beyond it become retired.
 */
internal const val PENDING_CHAT_ATTACHMENT_MAX_ENTRIES_PER_ACCOUNT = 16

/**
 * The primary attachment comes first, so when an additional attachment shares its memoryFileId,
 * distinctBy keeps the primary. A null additional list becomes empty.
 */
internal fun PendingChatAttachmentDraft.attachments(): List<StoredChatAttachment> =
    (listOf(attachment) + runCatching { additionalAttachments }.getOrDefault(emptyList()))
        .distinctBy { it.memoryFileId }

/**
 * Returns null when the account hash is blank, the route is private, the primary attachment is
 * invalid, an InFlight draft lacks a valid envelope, or any step throws.
 */
internal fun normalizedPendingChatAttachmentDraft(
    draft: PendingChatAttachmentDraft
): PendingChatAttachmentDraft? {
    return runCatching {
        val source = draft
        val accountHash = source.accountHash.trim()
        // Private-mode routes are never kept as drafts.
        if (accountHash.isBlank() || source.route.privateMode) return@runCatching null
        // Blank session or project IDs become null, so routes that differ only by whitespace
        // compare equal.
        val normalizedRoute = source.route.copy(
            sessionId = source.route.sessionId?.trim()?.takeIf(String::isNotBlank),
            projectId = source.route.projectId?.trim()?.takeIf(String::isNotBlank)
        )
        val primaryAttachment = normalizedStoredChatAttachment(
            source.attachment
        ) ?: return@runCatching null
        // At most 7 extras are kept after removing invalid entries and duplicates of the primary
        // ID, so a draft holds at most 8 attachments.
        val additionalAttachments = (runCatching { source.additionalAttachments }
            .getOrNull() ?: emptyList())
            .mapNotNull(::normalizedStoredChatAttachment)
            .filter { it.memoryFileId != primaryAttachment.memoryFileId }
            .distinctBy { it.memoryFileId }
            .take(7)
        val attachmentIds = (listOf(primaryAttachment) + additionalAttachments)
            .map { it.memoryFileId }
            .toSet()
        // Processing IDs must name a kept attachment, so an extra dropped by the cap also loses
        // its processing mark.
        val processingFileIds = (runCatching { source.processingFileIds }
            .getOrNull() ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() && it in attachmentIds }
            .distinct()
        // Start times survive only for processing IDs and only when positive; a negative time is
        // clamped to 0 and then dropped. If two keys trim to the same ID, the later value wins.
        val processingStartedAtMillisByFileId = (runCatching { source.processingStartedAtMillisByFileId }
            .getOrNull() ?: emptyMap())
            .mapNotNull { (fileId, startedAtMillis) ->
                runCatching {
                    val normalizedFileId = fileId.trim()
                    val normalizedStartedAtMillis = startedAtMillis.coerceAtLeast(0L)
                    if (normalizedFileId in processingFileIds && normalizedStartedAtMillis > 0L) {
                        normalizedFileId to normalizedStartedAtMillis
                    } else {
                        null
                    }
                }.getOrNull()
            }
            .toMap(linkedMapOf())
        // A stopped ID must also be a processing ID; otherwise it is discarded.
        val userStoppedProcessingFileIds = (runCatching { source.userStoppedProcessingFileIds }
            .getOrNull() ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() && it in processingFileIds }
            .distinct()
        // A missing state is treated as Ready.
        val state = runCatching { source.state }
            .getOrNull() ?: PendingChatAttachmentState.Ready
        // A Ready draft always loses its envelope, while an InFlight draft whose envelope fails
        // normalization rejects the whole draft.
        val sendEnvelope = when (state) {
            PendingChatAttachmentState.Ready -> null
            PendingChatAttachmentState.InFlight ->
                normalizedPendingChatAttachmentSendEnvelope(source.sendEnvelope)
                    ?: return@runCatching null
        }
        source.copy(
            accountHash = accountHash,
            route = normalizedRoute,
            attachment = primaryAttachment,
            additionalAttachments = additionalAttachments,
            processingFileIds = processingFileIds,
            processingStartedAtMillisByFileId = processingStartedAtMillisByFileId,
            userStoppedProcessingFileIds = userStoppedProcessingFileIds,
            state = state,
            sendEnvelope = sendEnvelope,
            mutationId = source.mutationId.coerceAtLeast(0L),
            savedAtMillis = source.savedAtMillis.coerceAtLeast(0L)
        )
    }.getOrNull()
}

/**
 * Trims the name and ID and rejects the attachment when either is blank. Previews stay only for
 * images, and document fields stay only for non-images.
 */
internal fun normalizedStoredChatAttachment(
    rawAttachment: StoredChatAttachment?
): StoredChatAttachment? {
    return runCatching {
        val attachment = rawAttachment ?: return@runCatching null
        val filename = attachment.filename.trim()
        val memoryFileId = attachment.memoryFileId.trim()
        if (filename.isBlank() || memoryFileId.isBlank()) return@runCatching null
        // A preview needs both a filename and a URI; duplicates by URI keep the first.
        val imagePreviews = (runCatching { attachment.imagePreviews }
            .getOrNull() ?: emptyList())
            .mapNotNull { preview ->
                val previewFilename = preview.filename.trim()
                val localUri = preview.localUri.trim()
                if (previewFilename.isBlank() || localUri.isBlank()) {
                    null
                } else {
                    StoredChatAttachmentPreview(
                        filename = previewFilename,
                        localUri = localUri
                    )
                }
            }
            .distinctBy { it.localUri }
        // An image with no usable preview is rejected outright rather than kept without one.
        if (attachment.isImage && imagePreviews.isEmpty()) return@runCatching null
        StoredChatAttachment(
            filename = filename,
            memoryFileId = memoryFileId,
            isImage = attachment.isImage,
            localImageUri = runCatching { attachment.localImageUri }.getOrNull()
                ?.trim()
                ?.takeIf(String::isNotBlank),
            imagePreviews = if (attachment.isImage) {
                imagePreviews
            } else {
                emptyList()
            },
            localDocumentUri = runCatching { attachment.localDocumentUri }.getOrNull()
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?.takeIf { !attachment.isImage },
            documentMimeType = runCatching { attachment.documentMimeType }.getOrNull()
                ?.trim()
                ?.takeIf(String::isNotBlank)
                ?.takeIf { !attachment.isImage },
            extractedDocumentText = if (attachment.isImage) {
                null
            } else {
                normalizedChatDocumentText(runCatching { attachment.extractedDocumentText }.getOrNull())
            },
            queueOrder = (runCatching { attachment.queueOrder }.getOrDefault(0L))
                .coerceAtLeast(0L)
        )
    }.getOrNull()
}

/**
 * Trims all text fields, turns blank optional fields into null, and rejects the envelope when any
 * of the four IDs is blank or either timestamp is not positive.
 */
internal fun normalizedPendingChatAttachmentSendEnvelope(
    envelope: PendingChatAttachmentSendEnvelope?
): PendingChatAttachmentSendEnvelope? {
    return runCatching {
        val source = envelope ?: return@runCatching null
        val normalized = source.copy(
            serverSessionId = source.serverSessionId.trim(),
            localSessionId = source.localSessionId.trim(),
            userMessageId = source.userMessageId.trim(),
            assistantMessageId = source.assistantMessageId.trim(),
            visibleUserText = source.visibleUserText.trim(),
            promptText = source.promptText.trim(),
            displayOverride = source.displayOverride?.trim()?.takeIf(String::isNotBlank),
            urlAttachment = source.urlAttachment?.trim()?.takeIf(String::isNotBlank),
            chatFeatureKind = normalizedStoredChatFeatureKind(source.chatFeatureKind),
            chatFeatureInputKind = normalizedStoredChatFeatureInputKind(
                source.chatFeatureKind,
                source.chatFeatureInputKind
            )
        )
        if (
            normalized.serverSessionId.isBlank() ||
            normalized.localSessionId.isBlank() ||
            normalized.userMessageId.isBlank() ||
            normalized.assistantMessageId.isBlank() ||
            normalized.assistantCreatedAtMillis <= 0L ||
            normalized.sentAtMillis <= 0L
        ) {
            null
        } else {
            normalized
        }
    }.getOrNull()
}

/**
 * Case-insensitive whitelist: " Study " becomes "study", while "other" or blank becomes null.
 */
internal fun normalizedStoredChatFeatureKind(value: String?): String? {
    return value?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it == "shield" || it == "study" }
}

/**
 * An input kind survives only for the shield feature. For example, shield with "URL" gives "url",
 * but study with "url" gives null.
 */
internal fun normalizedStoredChatFeatureInputKind(
    featureKind: String?,
    inputKind: String?
): String? {
    val normalizedFeature = normalizedStoredChatFeatureKind(featureKind)
    val normalizedInput = inputKind?.trim()?.lowercase(Locale.ROOT)
    return normalizedInput?.takeIf {
        normalizedFeature == "shield" &&
            (it == "message" || it == "url" || it == "phone")
    }
}

/**
 * An invalid draft leaves the list untouched. A valid one goes first and replaces every entry with
 * the same account and route.
 */
internal fun upsertPendingChatAttachmentDraft(
    drafts: List<PendingChatAttachmentDraft>,
    draft: PendingChatAttachmentDraft
): List<PendingChatAttachmentDraft> {
    val normalized = normalizedPendingChatAttachmentDraft(draft) ?: return drafts
    return listOf(normalized) + drafts.filterNot {
        it.accountHash == normalized.accountHash &&
            it.route == normalized.route
    }
}

/**
 * A null restore makes the rollback simply remove the matching slot.
 */
internal fun rollbackPendingChatAttachmentDraftIfMatches(
    drafts: List<PendingChatAttachmentDraft>,
    current: PendingChatAttachmentDraft,
    restore: PendingChatAttachmentDraft?
): List<PendingChatAttachmentDraft>? {
    return rollbackPendingChatAttachmentDraftsIfMatches(drafts, current, listOfNotNull(restore))
}

/**
 * Returns null when the rollback must not happen: current cannot be normalized, the stored draft
 * for its slot has changed since, or a restore is invalid. If the slot is empty, the list comes
 * back unchanged.
 */
internal fun rollbackPendingChatAttachmentDraftsIfMatches(
    drafts: List<PendingChatAttachmentDraft>,
    current: PendingChatAttachmentDraft,
    restores: List<PendingChatAttachmentDraft>
): List<PendingChatAttachmentDraft>? {
    val normalizedCurrent = normalizedPendingChatAttachmentDraft(current) ?: return null
    val stored = drafts.firstOrNull {
        it.accountHash == normalizedCurrent.accountHash &&
            it.route == normalizedCurrent.route
    } ?: return drafts
    // Any difference from the expected draft, such as a newer mutationId, means another write
    // happened, so the rollback is refused.
    return if (stored != normalizedCurrent) {
        null
    } else {
        val remaining = drafts.filterNot {
            it.accountHash == normalizedCurrent.accountHash &&
                it.route == normalizedCurrent.route
        }
        val normalizedRestores = restores.map(::normalizedPendingChatAttachmentDraft)
        // Any restore that fails normalization aborts the whole rollback.
        if (normalizedRestores.any { it == null }) return null
        // Restores are deduplicated by slot, keeping the first, and placed ahead of the remaining
        // drafts.
        normalizedRestores
            .filterNotNull()
            .distinctBy { it.accountHash to it.route } + remaining
    }
}

/**
 * Keeps normalized drafts for the trimmed account, one per route, sorted newest first. Active
 * drafts lie inside the age window and within the count cap; every other valid draft is retired.
 */
internal fun pendingChatAttachmentAccountSnapshot(
    drafts: List<PendingChatAttachmentDraft>,
    accountHash: String,
    nowMillis: Long,
    maxAgeMillis: Long = PENDING_CHAT_ATTACHMENT_MAX_AGE_MILLIS,
    maxEntries: Int = PENDING_CHAT_ATTACHMENT_MAX_ENTRIES_PER_ACCOUNT
): PendingChatAttachmentAccountSnapshot {
    val valid = drafts.mapNotNull(::normalizedPendingChatAttachmentDraft)
        .filter { it.accountHash == accountHash.trim() }
        .distinctBy {
            it.route
        }
        .sortedByDescending { it.savedAtMillis }
    // With now = 2,000,000,000,000 and the default age, oldestAllowed is 1,998,790,400,000. A
    // draft saved after now is also outside the range and is retired.
    val oldestAllowed = nowMillis - maxAgeMillis.coerceAtLeast(0L)
    val active = valid
        .filter { it.savedAtMillis in oldestAllowed..nowMillis }
        .take(maxEntries.coerceAtLeast(0))
    return PendingChatAttachmentAccountSnapshot(
        active = active,
        retired = valid.filterNot { active.contains(it) }
    )
}

/**
 * Wraps the set-based overload with a single account hash.
 */
internal fun selectPendingChatAttachmentDraft(
    drafts: List<PendingChatAttachmentDraft>,
    accountHash: String,
    route: PendingChatAttachmentRoute
): PendingChatAttachmentDraft? {
    return selectPendingChatAttachmentDraft(drafts, setOf(accountHash), route)
}

/**
 * Only Ready drafts are returned, and the first match in list order wins. Route and hash are
 * compared exactly, so callers should pass normalized values.
 */
internal fun selectPendingChatAttachmentDraft(
    drafts: List<PendingChatAttachmentDraft>,
    accountHashes: Set<String>,
    route: PendingChatAttachmentRoute
): PendingChatAttachmentDraft? {
    return drafts.firstOrNull {
        it.accountHash in accountHashes &&
            it.route == route &&
            it.state == PendingChatAttachmentState.Ready
    }
}

/**
 * Blank hashes are ignored, and drafts that fail normalization are dropped.
 */
internal fun pendingChatAttachmentDraftsForAccounts(
    drafts: Collection<PendingChatAttachmentDraft>,
    accountHashes: Set<String>
): List<PendingChatAttachmentDraft> {
    val allowedHashes = accountHashes
        .filter(String::isNotBlank)
        .toSet()
    return drafts
        .mapNotNull(::normalizedPendingChatAttachmentDraft)
        .filter { it.accountHash in allowedHashes }
}

/**
 * A blank, unparsable or non-array input yields an empty list. Each element is decoded on its own,
 * so one bad entry does not discard the rest.
 */
internal fun decodePendingChatAttachmentDrafts(
    gson: Gson,
    raw: String?
): List<PendingChatAttachmentDraft> {
    val source = raw?.takeIf(String::isNotBlank) ?: return emptyList()
    val array = runCatching { JsonParser.parseString(source).asJsonArray }
        .getOrNull() ?: return emptyList()
    return array.mapNotNull { element ->
        runCatching {
            val obj = element.asJsonObject
            // Entries carrying an unrecognised state are skipped.
            val stateValue = obj.get("state")
            // A state that is not a JSON string, such as an object, makes asString throw, and
            // runCatching then skips that element as well.
            val hasUnknownState = stateValue != null &&
                !stateValue.isJsonNull &&
                PendingChatAttachmentState.values().none { it.name == stateValue.asString }
            if (hasUnknownState) {
                null
            } else {
                normalizedPendingChatAttachmentDraft(
                    gson.fromJson(obj, PendingChatAttachmentDraft::class.java)
                )
            }
        }.getOrNull()
    }
        .distinctBy { it.accountHash to it.route }
}
