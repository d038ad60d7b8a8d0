/*
 * Keeps a list of pending local chat document drafts as pure list functions, and can decode that
 * list from a JSON array string. Every write path sends drafts through the normalizer, which trims
 * fields and rejects blank or private-mode drafts. Identity is the account hash, route and local
 * URI together. Upsert and replace put the accepted draft at the head and drop other drafts with
 * the same identity. No state is shared here, so callers must save the list each function returns.
 */
package com.fentatro.app.data.chat

import com.google.gson.Gson
import com.google.gson.JsonParser

internal const val PENDING_LOCAL_CHAT_DOCUMENTS_PREFERENCES = "fentatro_pending_local_chat_documents"
/**
 * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
 */
internal const val PENDING_LOCAL_CHAT_DOCUMENT_MAX_AGE_MILLIS = 7L * 24L * 60L * 60L * 1000L

/**
 * The local URI comes first, and blanks and trimmed duplicates are dropped, so localUri "a" with
 * staged " a " gives ["a"].
 */
fun PendingLocalChatDocumentDraft.documentUris(): List<String> {
    return listOfNotNull(localUri, stagedLocalUri)
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()
}

/**
 * Gives null when a required field is blank or the route is private, and also when trimming or
 * copying throws.
 */
fun normalizedPendingLocalChatDocumentDraft(draft: PendingLocalChatDocumentDraft): PendingLocalChatDocumentDraft? {
    return runCatching {
        val accountHash = draft.accountHash.trim()
        val filename = draft.filename.trim()
        val localUri = draft.localUri.trim()
        val stagedLocalUri = draft.stagedLocalUri
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val mimeType = draft.mimeType.trim()
        if (
            accountHash.isBlank() ||
            filename.isBlank() ||
            localUri.isBlank() ||
            mimeType.isBlank() ||
            draft.route.privateMode
        ) {
            // runCatching is inline, so this returns null from the whole function.
            return null
        }
        // Negative queueOrder and savedAtMillis become 0, and blank session or project ids become
        // null, so route equality treats " " and null as the same.
        draft.copy(
            accountHash = accountHash,
            route = draft.route.copy(
                sessionId = draft.route.sessionId
                    ?.trim()
                    ?.takeIf { it.isNotBlank() },
                projectId = draft.route.projectId
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
            ),
            filename = filename,
            localUri = localUri,
            // A staged copy identical to the local URI is dropped.
            stagedLocalUri = stagedLocalUri?.takeIf { it != localUri },
            mimeType = mimeType,
            extractedText = normalizedChatDocumentText(draft.extractedText),
            queueOrder = draft.queueOrder.coerceAtLeast(0),
            savedAtMillis = draft.savedAtMillis.coerceAtLeast(0)
        )
    }.getOrNull()
}

/**
 * Only these three fields are compared, so drafts that match here may still differ in filename,
 * text or order.
 */
internal fun pendingLocalChatDocumentIdentityMatches(
    first: PendingLocalChatDocumentDraft,
    second: PendingLocalChatDocumentDraft
): Boolean {
    return first.accountHash == second.accountHash &&
        first.route == second.route &&
        first.localUri == second.localUri
}

fun upsertPendingLocalChatDocumentDraft(
    drafts: List<PendingLocalChatDocumentDraft>,
    draft: PendingLocalChatDocumentDraft
): List<PendingLocalChatDocumentDraft>? {
    val normalized = normalizedPendingLocalChatDocumentDraft(draft) ?: return null
    // A null result means the draft was rejected, not that the list is empty.
    return listOf(normalized) + drafts.filterNot { pendingLocalChatDocumentIdentityMatches(it, normalized) }
}

fun removePendingLocalChatDocumentDraftIfMatches(
    drafts: List<PendingLocalChatDocumentDraft>,
    draft: PendingLocalChatDocumentDraft
): List<PendingLocalChatDocumentDraft>? {
    // With no match the input list is returned as is. A match that differs in any field returns
    // null, because the stored draft has changed since the caller read it. The draft is not
    // normalized, so callers must pass the stored form.
    val current = drafts.firstOrNull { pendingLocalChatDocumentIdentityMatches(it, draft) } ?: return drafts
    if (current != draft) return null
    return drafts.filterNot { it == current }
}

fun replacePendingLocalChatDocumentDraftIdentity(
    drafts: List<PendingLocalChatDocumentDraft>,
    previous: PendingLocalChatDocumentDraft,
    draft: PendingLocalChatDocumentDraft,
    transform: (
        replacement: PendingLocalChatDocumentDraft,
        previous: PendingLocalChatDocumentDraft
    ) -> PendingLocalChatDocumentDraft = { replacement, _ -> replacement }
): PendingLocalChatDocumentReplacement? {
    val normalized = normalizedPendingLocalChatDocumentDraft(draft) ?: return null
    // The transform receives the normalized replacement and the stored previous draft. Its output
    // is normalized again and may have a new identity.
    val existingPrevious = drafts.firstOrNull { pendingLocalChatDocumentIdentityMatches(it, previous) } ?: return null
    val transformed = normalizedPendingLocalChatDocumentDraft(transform(normalized, existingPrevious)) ?: return null
    val withoutPrevious = drafts.filterNot { pendingLocalChatDocumentIdentityMatches(it, previous) }
    // Both the old identity and any draft already holding the new identity are removed, so the
    // result never has two drafts with one identity.
    val filtered = withoutPrevious.filterNot { pendingLocalChatDocumentIdentityMatches(it, transformed) }
    return PendingLocalChatDocumentReplacement(
        drafts = listOf(transformed) + filtered,
        result = PendingLocalChatDocumentSaveResult(
            draft = transformed,
            replaced = existingPrevious
        )
    )
}

fun pendingLocalChatDocumentSnapshot(
    drafts: List<PendingLocalChatDocumentDraft>,
    accountHashes: Set<String>,
    nowMillis: Long,
    maxAgeMillis: Long = PENDING_LOCAL_CHAT_DOCUMENT_MAX_AGE_MILLIS
): PendingLocalChatDocumentSnapshot {
    // Blank hashes are ignored, so a blank account never matches.
    val activeHashes = accountHashes
        .filter { it.isNotBlank() }
        .toSet()
    val normalizedDrafts = drafts
        .mapNotNull(::normalizedPendingLocalChatDocumentDraft)
        .distinctBy { it.accountHash to it.route to it.localUri }
    // With now = 1,000,000,000 and the default age, minSavedAt = 395,200,000. Future timestamps
    // also fail the range check, and a negative age allows only savedAt == now.
    val minSavedAt = nowMillis - maxAgeMillis.coerceAtLeast(0)
    val freshDrafts = normalizedDrafts.filter { draft ->
        draft.accountHash in activeHashes &&
            draft.savedAtMillis in minSavedAt..nowMillis
    }
    // Routes are ordered by their newest save. If route A's newest is 500 and route B's is 900,
    // all of B comes first. A queueOrder of 0 falls back to savedAtMillis.
    val latestSavedAtByRoute = freshDrafts
        .groupBy { it.accountHash to it.route }
        .mapValues { (_, routeDrafts) -> routeDrafts.maxOf { it.savedAtMillis } }
    // Most recently used routes first, then queue order within a route.
    val eligibleDrafts = freshDrafts
        .sortedWith(
            compareByDescending<PendingLocalChatDocumentDraft> { draft ->
                latestSavedAtByRoute[draft.accountHash to draft.route] ?: 0
            }
                .thenBy { draft ->
                    draft.queueOrder.takeIf { it > 0 } ?: draft.savedAtMillis
                }
                .thenBy { it.savedAtMillis }
                .thenBy { it.localUri }
        )
    // Retired drafts belong to active accounts but are stale or dated in the future. Drafts of
    // other accounts are in neither list.
    return PendingLocalChatDocumentSnapshot(
        active = eligibleDrafts,
        retired = normalizedDrafts
            .filter { it.accountHash in activeHashes && it !in eligibleDrafts }
    )
}

internal fun decodePendingLocalChatDocumentDrafts(
    gson: Gson,
    raw: String?
): List<PendingLocalChatDocumentDraft> {
    if (raw.isNullOrBlank()) return emptyList()
    // Null, blank or non-array input gives an empty list rather than an error.
    val array = runCatching { JsonParser.parseString(raw).asJsonArray }.getOrElse { return emptyList() }
    // Each element is decoded on its own, so one bad entry is skipped and the rest are kept. The
    // first draft of each identity wins.
    return array.mapNotNull { element ->
        runCatching {
            normalizedPendingLocalChatDocumentDraft(
                gson.fromJson(element, PendingLocalChatDocumentDraft::class.java)
            )
        }.getOrNull()
    }.distinctBy { it.accountHash to it.route to it.localUri }
}
