/*
 * Builds the media gallery list from chat messages, locally recorded uploads and server JSON
 * listings, and supports confirming server-side deletes. Server payloads go through
 * parseMediaPageForSource and asMediaItemOrNull into server-owned MediaItem rows. Local rows come
 * from uploadedMediaItems and UploadedMediaRecord entries. mergeUploadedMediaItems combines both
 * sides: it keys rows with mediaMergeKey and mediaItemIdentityKey, which rely on
 * serverDeletionTargetOrNull and canonicalMediaPreferenceUrl, so server rows take over matching
 * local ones. For deletes, deleteAndConfirmMediaAbsent ignores the delete response and reloads the
 * listing, then checks it with mediaDeletionTargetPresence.
 */
package com.fentatro.app.data.media

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.fentatro.app.data.auth.resolveServerMediaUrl
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.domain.models.MediaSource
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private const val MEDIA_DELETE_MAX_CONCURRENCY = 3
const val MEDIA_DELETE_RECONCILE_TIMEOUT_MILLIS = 12_000L
const val MEDIA_DELETE_REQUEST_TIMEOUT_MILLIS = 20_000L
/**
 * Default limit for loadGeneratedMediaPage's wait on the payload loader.
 */
const val MEDIA_REMOTE_TIMEOUT_MILLIS = 20_000L
/**
 * Five minutes. isCompositeFor accepts a candidate composite only if its timestamp is this close
 * to the group's first record.
 */
private const val UPLOADED_GROUP_TIME_TOLERANCE_MS = 300_000L

/**
 * Lowercased statuses that let a generated row through asMediaItemOrNull. A generated row with no
 * status at all is also accepted.
 */
private val GENERATED_MEDIA_READY_STATUSES = setOf(
    "succeeded",
    "completed",
    "ready",
    "done"
)

/**
 * If resolveServerMediaUrl returns null, the raw URL is kept, so this never returns null. Callers
 * compare the results as keys, so both sides must go through this same function.
 */
fun canonicalMediaPreferenceUrl(
    rawUrl: String,
    apiBaseUrl: String = "https://media-host.example/"
): String = resolveServerMediaUrl(rawUrl, apiBaseUrl, true, true, true) ?: rawUrl

/**
 * Each message yields its image items (indexed) and then at most one video item. The final
 * distinctBy keeps the first item per exact URL across all messages. A message with empty trimmed
 * content gets a null caption.
 */
fun uploadedMediaItems(messages: List<ChatMessage>): List<MediaItem> = buildList {
    messages.forEach { message ->
        val caption = message.content.trim().takeIf { it.isNotEmpty() }
        val createdAt = runCatching { Instant.ofEpochMilli(message.createdAt).toString() }.getOrNull()
        // The list field wins. The single imageUrl is used only when the list is empty. Blank
        // entries are dropped, and duplicates within the message are removed before indexing, so
        // ids like "uploaded:m1:image:0" count only surviving URLs.
        val imageUrls = message.imageUrls
            .ifEmpty { listOfNotNull(message.imageUrl) }
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        imageUrls.forEachIndexed { index, url ->
            add(
                MediaItem(
                    url = url,
                    kind = MediaKind.Image,
                    createdAt = createdAt,
                    caption = caption,
                    id = "uploaded:${message.id}:image:$index",
                    source = MediaSource.Uploaded,
                    sessionId = message.sessionId,
                    messageId = message.id
                )
            )
        }
        message.videoUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { url ->
            add(
                MediaItem(
                    url = url,
                    kind = MediaKind.Video,
                    createdAt = createdAt,
                    caption = caption,
                    id = "uploaded:${message.id}:video",
                    source = MediaSource.Uploaded,
                    sessionId = message.sessionId,
                    messageId = message.id
                )
            )
        }
    }
}.distinctBy { it.url }

/**
 * Works in four stages. It resolves a session and an optional server target for each upload
 * record, drops raw rows that stand in for records (transport URLs, contact sheets, composites),
 * and merges rows by key. Finally it replaces each row with its server counterpart, or drops or
 * keeps it when there is none. Remote rows come first everywhere, so their fields win on conflict.
 */
fun mergeUploadedMediaItems(
    messageItems: List<MediaItem>,
    records: List<UploadedMediaRecord>,
    remoteItems: List<MediaItem> = emptyList()
): List<MediaItem> {
    // Records with blank URLs are ignored. For repeated URLs only the first record counts.
    val uniqueRecords = records
        .filter { it.url.isNotBlank() }
        .distinctBy { it.url }
    // First remote session per trimmed message id. A blank session is stored as null, and the key
    // still exists, which matters for the containsKey check below.
    val remoteSessionByMessageId = LinkedHashMap<String, String?>()
    remoteItems.forEach { item ->
        val messageId = item.messageId?.trim().orEmpty()
        if (messageId.isNotEmpty()) {
            remoteSessionByMessageId.putIfAbsent(messageId, item.sessionId?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
    val messageSessionByMessageId = LinkedHashMap<String, String?>()
    messageItems.forEach { item ->
        val messageId = item.messageId?.trim().orEmpty()
        if (messageId.isNotEmpty()) {
            messageSessionByMessageId.putIfAbsent(messageId, item.sessionId?.trim()?.takeIf { it.isNotEmpty() })
        }
    }
    // Records of one message that were uploaded as a multi-image group.
    val uploadGroups = uniqueRecords
        .groupBy { it.messageId }
        .values
        .filter { group -> (group.maxOfOrNull { it.groupSize } ?: 0) > 1 }
    // A group adopts the server target only when exactly one server row matches it.
    val groupTargets = uploadGroups.mapNotNull { group ->
        val messageId = group.firstOrNull()?.messageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: return@mapNotNull null
        // Candidate server rows match the message id or look like a composite of the group. If
        // they yield zero or several distinct deletion targets, the group gets none.
        val target = remoteItems.asSequence()
            .filter { remote -> remote.messageId?.trim() == messageId || remote.isCompositeFor(group) }
            .mapNotNull { remote -> remote.serverDeletionTargetOrNull() }
            .distinct()
            .toList()
            .singleOrNull()
            ?: return@mapNotNull null
        messageId to target
    }.toMap()
    val recordItems = uniqueRecords.map { record ->
        val target = groupTargets[record.messageId.trim()]
        val recordSessionId = record.sessionId
        // Session precedence: any remote row for the message wins, even with a null session. Next
        // comes a non-blank record session not starting with "local-". Last comes the message
        // row's session, falling back to the raw record session.
        val sessionId = when {
            remoteSessionByMessageId.containsKey(record.messageId) -> remoteSessionByMessageId[record.messageId]
            recordSessionId != null && recordSessionId.isNotBlank() &&
                !recordSessionId.trim().startsWith("local-") -> recordSessionId.trim()
            else -> messageSessionByMessageId[record.messageId] ?: recordSessionId
        }
        MediaItem(
            url = record.url,
            kind = MediaKind.Image,
            createdAt = runCatching { Instant.ofEpochMilli(record.createdAt).toString() }.getOrNull(),
            caption = record.caption,
            id = target?.id ?: "uploaded:${record.messageId}:image:${record.index}",
            source = MediaSource.Uploaded,
            serverSourceType = target?.sourceType,
            serverOwned = false,
            sessionId = sessionId,
            messageId = record.messageId
        )
    }
    // Message or remote images whose URL is a record's transport URL are hidden. The record item
    // for the same upload represents it.
    val transportUrls = uniqueRecords.mapNotNullTo(HashSet()) { it.transportUrl }
    val remoteByIdentity = mergeUploadedRows(remoteItems).associateBy { mediaItemIdentityKey(it) }
    val recordItemsByUrl = recordItems.associateBy { it.url }
    // The filter only removes images, never videos. Remote rows precede message rows, so merged
    // fields prefer remote values.
    val visibleItems = mergeUploadedRows(remoteItems + messageItems).filter { item ->
        item.kind != MediaKind.Image || (
            item.url !in transportUrls &&
                !item.url.isContactSheetUrl() &&
                uploadGroups.none { group -> item.isCompositeFor(group) }
            )
    }
    // Records are appended last, so they only fill fields that the visible rows left null.
    val merged = mergeUploadedRows(visibleItems + recordItems)
    // Server rows are grouped rather than keyed. The group size is needed to decide whether a
    // local message id may be borrowed. For local rows, associateBy keeps the last row per
    // canonical URL.
    val serverItemsByCanonicalUrl = merged
        .filter { it.serverOwned }
        .groupBy { canonicalMediaPreferenceUrl(it.url) }
    val localItemsByCanonicalUrl = merged
        .filter { !it.serverOwned }
        .associateBy { canonicalMediaPreferenceUrl(it.url) }
    return merged.mapNotNull { item ->
        val canonicalUrl = canonicalMediaPreferenceUrl(item.url)
        // A merged row that matches a remote row by identity key is replaced by that remote row.
        // Only the remote's null fields are filled from the local row sharing the canonical URL.
        val remote = remoteByIdentity[mediaItemIdentityKey(item)]
        if (remote != null) {
            val local = localItemsByCanonicalUrl[canonicalUrl]
            remote.copy(
                createdAt = remote.createdAt ?: local?.createdAt,
                caption = remote.caption ?: local?.caption,
                previewUrl = remote.previewUrl ?: local?.previewUrl,
                model = remote.model ?: local?.model,
                style = remote.style ?: local?.style,
                durationMillis = remote.durationMillis ?: local?.durationMillis,
                sizeBytes = remote.sizeBytes ?: local?.sizeBytes,
                sessionId = remote.sessionId?.trim()?.takeIf { it.isNotEmpty() },
                // A local message id is only borrowed when a single server row shares the URL.
                messageId = remote.messageId?.takeIf { it.isNotBlank() }
                    ?: local?.messageId
                        ?.takeIf { it.isNotBlank() }
                        ?.takeIf { serverItemsByCanonicalUrl[canonicalUrl].orEmpty().size == 1 }
            )
        } else if (serverItemsByCanonicalUrl[canonicalUrl].orEmpty().isNotEmpty()) {
            // A server row already represents this URL.
            null
        } else {
            // A local row whose session still carries a "local-" prefix takes the trimmed session
            // of the record with the exact same URL, when that record has one.
            val recordSessionId = recordItemsByUrl[item.url]?.sessionId?.trim()?.takeIf { it.isNotEmpty() }
            val itemSessionId = item.sessionId?.trim()?.takeIf { it.isNotEmpty() }
            if (itemSessionId != null && itemSessionId.startsWith("local-") && recordSessionId != null) {
                item.copy(sessionId = recordSessionId)
            } else {
                item
            }
        }
    }
}

/**
 * Folds rows that share mediaMergeKey, keeping first-seen order. The earlier row's non-null fields
 * win. The id and source type come from whichever side is server-owned, and the result is
 * server-owned if either side was. Example: local {id "uploaded:m1:image:0"} then server {id
 * "message:9", owned}, both with the same URL, gives id "message:9", serverOwned true.
 */
fun mergeUploadedRows(items: List<MediaItem>): List<MediaItem> {
    val merged = LinkedHashMap<String, MediaItem>()
    items.forEach { item ->
        val key = mediaMergeKey(item)
        val existing = merged[key]
        merged[key] = if (existing == null) {
            item
        } else {
            val serverItem = when {
                existing.serverOwned -> existing
                item.serverOwned -> item
                else -> null
            }
            existing.copy(
                createdAt = existing.createdAt ?: item.createdAt,
                caption = existing.caption ?: item.caption,
                previewUrl = existing.previewUrl ?: item.previewUrl,
                id = serverItem?.id ?: existing.id ?: item.id,
                model = existing.model ?: item.model,
                style = existing.style ?: item.style,
                durationMillis = existing.durationMillis ?: item.durationMillis,
                sizeBytes = existing.sizeBytes ?: item.sizeBytes,
                serverSourceType = serverItem?.serverSourceType
                    ?: existing.serverSourceType
                    ?: item.serverSourceType,
                serverOwned = serverItem != null,
                sessionId = existing.sessionId?.takeIf { it.isNotBlank() }
                    ?: item.sessionId?.takeIf { it.isNotBlank() },
                messageId = existing.messageId?.takeIf { it.isNotBlank() }
                    ?: item.messageId?.takeIf { it.isNotBlank() }
            )
        }
    }
    // The order of first appearance of each key is kept, because LinkedHashMap keeps insertion
    // order.
    return merged.values.toList()
}

/**
 * Matching is case-insensitive on the whole URL. The regex requires a separator or the end of the
 * string right after the digit, so longer numbers do not match.
 */
private fun String.isContactSheetUrl(): Boolean {
    val normalized = lowercase()
    return "attachment-board-" in normalized ||
        Regex("ermolai-images-[2-4](?:[./?_-]|$)").containsMatchIn(normalized)
}

/** Whether this item is a combined image of the given upload group rather than one of its members. */
private fun MediaItem.isCompositeFor(group: List<UploadedMediaRecord>): Boolean {
    // An empty group never matches.
    val first = group.firstOrNull() ?: return false
    // A row that is itself one of the group's records is a member, not a composite.
    if (url in group.map { it.url }) return false
    if (sessionId != first.sessionId) return false
    if (caption.orEmpty().trim() != first.caption.orEmpty().trim()) return false
    // A createdAt string that is missing or not ISO-8601 falls through to the caption rule, since
    // Instant.parse failures become null.
    val createdMillis = createdAt?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
    if (createdMillis != null) {
        return abs(createdMillis - first.createdAt) <= UPLOADED_GROUP_TIME_TOLERANCE_MS
    }
    // Without a usable timestamp, only a non-blank shared caption counts as enough evidence.
    return !first.caption.isNullOrBlank()
}

/**
 * Runs the loader under a timeout, then parses on Dispatchers.Default. Only Generated rows come
 * back.
 */
suspend fun loadGeneratedMediaPage(
    apiBaseUrl: String = "https://media-host.example/",
    timeoutMillis: Long = MEDIA_REMOTE_TIMEOUT_MILLIS,
    payloadLoader: suspend () -> JsonElement
): MediaPage {
    // A timeout of zero or less is raised to 1 ms. A timeout yields null, which is turned into an
    // IOException.
    val payload = withTimeoutOrNull(timeoutMillis.coerceAtLeast(1L)) {
        payloadLoader()
    } ?: throw IOException("Сервер медиатеки не ответил вовремя")
    return withContext(Dispatchers.Default) {
        parseMediaPage(payload, apiBaseUrl)
    }
}

fun parseMediaPage(
    payload: JsonElement,
    apiBaseUrl: String = "https://media-host.example/"
): MediaPage = parseMediaPageForSource(
    payload = payload,
    sourceFilter = MediaSource.Generated,
    apiBaseUrl = apiBaseUrl
)

fun parseUploadedMediaPage(
    payload: JsonElement,
    apiBaseUrl: String = "https://media-host.example/"
): MediaPage = parseMediaPageForSource(
    payload = payload,
    sourceFilter = MediaSource.Uploaded,
    apiBaseUrl = apiBaseUrl
)

/**
 * Parses every array entry, then filters by source. The two extra MediaPage arguments are the raw
 * array's size and hash code, computed before filtering and before invalid entries are dropped.
 */
private fun parseMediaPageForSource(
    payload: JsonElement,
    sourceFilter: MediaSource,
    apiBaseUrl: String
): MediaPage {
    val entries = mutableListOf<MediaItem>()
    val array = resolveMediaArray(payload)
    array.forEach { e ->
        asMediaItemOrNull(e, apiBaseUrl)?.let { entries.add(it) }
    }
    return MediaPage(
        entries.filter { it.source == sourceFilter },
        array.size(),
        array.hashCode()
    )
}

/**
 * Checks a bare array first, then the first array under items, media, results or data, in that
 * order. Anything else gives an empty array, so parsing never fails on shape.
 */
private fun resolveMediaArray(payload: JsonElement): JsonArray {
    if (payload.isJsonArray) return payload.asJsonArray
    if (!payload.isJsonObject) return JsonArray()
    val root = payload.asJsonObject
    listOf("items", "media", "results", "data").forEach { key ->
        val arr = root.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        if (arr != null) return arr
    }
    return JsonArray()
}

/**
 * Picks a media URL by priority, then classifies the row by source, status and kind. It returns
 * null if any of these steps cannot be decided.
 */
private fun asMediaItemOrNull(
    element: JsonElement,
    apiBaseUrl: String
): MediaItem? {
    if (!element.isJsonObject) return null
    val root = element.asJsonObject
    val resultUrl = firstString(root, "result_url", "resultUrl")
    val imageUrl = firstString(root, "image_url", "imageUrl")
    val videoUrl = firstString(root, "video_url", "videoUrl", "generated_video_url", "generatedVideoUrl")
    val backendMediaUrl = firstString(root, "media_url", "mediaUrl", "src", "url")
    val previewUrl = firstString(root, "preview_url", "previewUrl")
    val declaredKind = firstMediaKind(root, "kind", "media_kind", "mediaKind", "type", "media_type", "mediaType", "mime_type", "mimeType", "content_type", "contentType")
    // result_url always comes first. A declared kind removes the URL field of the other kind from
    // the candidates. Candidates with a null kind defer to the URL extension later.
    val prioritizedCandidates = when (declaredKind) {
        MediaKind.Video -> sequenceOf(
            MediaUrlCandidate(resultUrl, null),
            MediaUrlCandidate(videoUrl, MediaKind.Video),
            MediaUrlCandidate(backendMediaUrl, null)
        )
        MediaKind.Image -> sequenceOf(
            MediaUrlCandidate(resultUrl, null),
            MediaUrlCandidate(imageUrl, MediaKind.Image),
            MediaUrlCandidate(backendMediaUrl, null)
        )
        null -> sequenceOf(
            MediaUrlCandidate(resultUrl, null),
            MediaUrlCandidate(imageUrl, MediaKind.Image),
            MediaUrlCandidate(videoUrl, MediaKind.Video),
            MediaUrlCandidate(backendMediaUrl, null)
        )
    }
    // The first candidate that resolveServerMediaUrl accepts wins. Candidates it rejects are
    // skipped, not treated as a failure.
    val mediaCandidate = prioritizedCandidates
        .mapNotNull { candidate ->
            candidate.rawUrl?.let { rawUrl ->
                resolveServerMediaUrl(rawUrl, apiBaseUrl, true, allowInlineData = true)
                    ?.let { candidate.copy(rawUrl = it) }
            }
        }
        .firstOrNull()
    val resolvedPreviewUrl = previewUrl?.let { resolveServerMediaUrl(it, apiBaseUrl, true, allowInlineData = true) }
    // When no media URL resolves, the preview URL alone is treated as an image. With no preview
    // either, the row is dropped.
    val mediaUrlCandidate = mediaCandidate ?: resolvedPreviewUrl?.let { MediaUrlCandidate(it, MediaKind.Image) } ?: return null
    val rawMediaUrl = mediaUrlCandidate.rawUrl.orEmpty()
    val sourceType = firstString(root, "source_type", "sourceType")?.lowercase()
    val sourceId = firstString(root, "id", "media_id")
    // An explicit source_type decides first. Then come id prefixes and legacy URL paths. A row
    // matching none of them is dropped.
    val source = when {
        sourceType in GENERATED_MEDIA_SOURCE_TYPES -> MediaSource.Generated
        sourceType in UPLOADED_MEDIA_SOURCE_TYPES -> MediaSource.Uploaded
        sourceId?.startsWith("generation_job:", ignoreCase = true) == true -> MediaSource.Generated
        sourceId?.startsWith("generated:", ignoreCase = true) == true -> MediaSource.Generated
        isLegacyGeneratedMediaUrl(rawMediaUrl) -> MediaSource.Generated
        else -> return null
    }
    val status = firstString(root, "status")?.lowercase()
    when (source) {
        // Generated rows need a ready status or none. Uploaded rows are dropped only when the
        // status is exactly "failed".
        MediaSource.Generated -> if (status != null && status !in GENERATED_MEDIA_READY_STATUSES) return null
        MediaSource.Uploaded -> if (status == FAILED_MEDIA_STATUS) return null
    }
    // Kind precedence: declared, then candidate, then URL extension. Example: no kind field and
    // result_url ending ".mp4" resolves to Video through mediaKindFromUrl.
    val kind = declaredKind
        ?: mediaUrlCandidate.kind
        ?: mediaKindFromUrl(rawMediaUrl)
        ?: return null
    // A video cannot rest on the preview fallback alone. This case arises when the kind is
    // declared as video but only preview_url resolved.
    if (kind == MediaKind.Video && mediaCandidate == null) return null
    val createdAt = firstString(root, "created_at", "createdAt")
    val caption = firstString(root, "caption", "prompt", "title")
    // A preview equal to the media URL is dropped.
    val preview = resolvedPreviewUrl?.takeIf { it != rawMediaUrl }
    val model = firstString(root, "model", "model_name", "generator")
    val style = firstString(root, "style", "preset", "style_name")
    val duration = mediaDurationMillis(root)
    val size = mediaSizeBytes(root)
    val sessionId = firstString(root, "session_id", "sessionId", "chat_id", "chatId")
    val messageId = firstString(root, "message_id", "messageId")
    return MediaItem(
        id = sourceId,
        url = rawMediaUrl,
        kind = kind,
        createdAt = createdAt,
        caption = caption,
        previewUrl = preview,
        source = source,
        serverOwned = true,
        serverSourceType = sourceType,
        model = model,
        style = style,
        durationMillis = duration,
        sizeBytes = size,
        sessionId = sessionId,
        messageId = messageId
    )
}

/**
 * Identity key: the server (source_type, id) pair for server-owned items with a
 * deletion target, otherwise derived from the canonical URL.
 */
fun mediaItemIdentityKey(item: MediaItem): String = with(item) {
    val target = serverDeletionTargetOrNull()
    if (serverOwned && target != null) {
        return@with "server\u001F${target.sourceType}\u001F${target.id}"
    }
    val canonicalUrl = canonicalMediaPreferenceUrl(url)
    if (serverOwned) {
        // A server row without a deletion target keys on its source type, id and URL.
        "server-malformed\u001F${serverSourceType.orEmpty().trim()}\u001F${id.orEmpty().trim()}\u001F$canonicalUrl"
    } else {
        "local\u001F$canonicalUrl"
    }
}

/** Tombstones apply only to local (non-server-owned) items. */
fun MediaItem.isHiddenByGalleryTombstone(
    hiddenUrls: Set<String>
): Boolean = !serverOwned && canonicalMediaPreferenceUrl(url) in hiddenUrls

/**
 * Unlike mediaItemIdentityKey, malformed server rows merge with local rows by URL here.
 */
private fun mediaMergeKey(item: MediaItem): String {
    val target = item.serverDeletionTargetOrNull()
    return if (target != null && item.serverOwned) {
        "server\u001F${target.sourceType}\u001F${target.id}"
    } else {
        // Items without a server target merge by canonical URL.
        "url\u001F${canonicalMediaPreferenceUrl(item.url)}"
    }
}

/**
 * Returns true only when the reloaded listing lacks the target. A load failure gives false, and so
 * does an unrecognised payload, which yields Unknown.
 */
suspend fun deleteAndConfirmMediaAbsent(
    target: MediaDeletionTarget,
    deleteRequest: suspend () -> Boolean,
    mediaPayloadLoader: suspend () -> JsonElement
): Boolean {
    // The delete result is ignored; the media listing below decides whether the target is gone.
    try {
        deleteRequest()
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates through the broad
        // Exception catch.
        throw cancellation
    } catch (_: Exception) {
        // Ignored: presence is checked below.
    }
    val payload = try {
        mediaPayloadLoader()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        return false
    }
    return mediaDeletionTargetPresence(payload, target) == MediaDeletionTargetPresence.Absent
}

/**
 * Compares normalised (sourceType, id) pairs. Example: target ("Message", "message:42") becomes
 * ("message", "42"), and a row with source_type "message" and id "42" makes it Present. Rows
 * missing either field never match.
 */
fun mediaDeletionTargetPresence(
    payload: JsonElement,
    target: MediaDeletionTarget
): MediaDeletionTargetPresence {
    // A payload without a recognisable array, or a target that normalises to null, gives Unknown
    // rather than Absent.
    val media = mediaArrayOrNull(payload) ?: return MediaDeletionTargetPresence.Unknown
    val wanted = target.normalizedOrNull() ?: return MediaDeletionTargetPresence.Unknown
    val stillPresent = media.any { element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@any false
        val sourceType = firstString(item, "source_type", "sourceType")
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.isNotEmpty() }
            ?: return@any false
        var id = firstString(item, "id", "media_id")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return@any false
        val prefix = "$sourceType:"
        if (id.startsWith(prefix, ignoreCase = true)) {
            id = id.substring(prefix.length)
        }
        MediaDeletionTarget(sourceType, id).normalizedOrNull() == wanted
    }
    return if (stillPresent) {
        MediaDeletionTargetPresence.Present
    } else {
        MediaDeletionTargetPresence.Absent
    }
}

/**
 * Lowercases and trims the source type, and strips a case-insensitive "sourceType:" prefix from
 * the id. It returns null when either part ends up empty.
 */
private fun MediaDeletionTarget.normalizedOrNull(): MediaDeletionTarget? {
    val normalizedSourceType = sourceType.trim().lowercase().takeIf { it.isNotEmpty() } ?: return null
    val prefix = "$normalizedSourceType:"
    val normalizedId = id.trim().let { raw ->
        if (raw.startsWith(prefix, ignoreCase = true)) raw.substring(prefix.length).trim() else raw
    }.takeIf { it.isNotEmpty() } ?: return null
    return MediaDeletionTarget(normalizedSourceType, normalizedId)
}

/**
 * Same lookup as resolveMediaArray, but returns null instead of an empty array, so an absent list
 * is not mistaken for an empty one.
 */
private fun mediaArrayOrNull(payload: JsonElement): JsonArray? {
    if (payload.isJsonArray) return payload.asJsonArray
    if (!payload.isJsonObject) return null
    val root = payload.asJsonObject
    listOf("items", "media", "results", "data").forEach { key ->
        root.get(key)?.let { element ->
            if (element.isJsonArray) return element.asJsonArray
        }
    }
    return null
}

/** Local optimistic-upload aliases that should be tombstoned with a server-backed item. */
fun mediaDeletionLocalAliases(
    item: MediaItem,
    records: List<UploadedMediaRecord>
): Set<String> = buildSet {
    add(item.url)
    val messageId = item.messageId?.trim()?.takeIf { it.isNotEmpty() }
    if (messageId != null) {
        val messageRecords = records.filter { it.messageId.trim() == messageId }
        if (item.serverDeletionTargetOrNull() != null) {
            // A server-backed item covers every local record of its message.
            messageRecords.forEach { add(it.url) }
            return@buildSet
        }
        // A single record of the message is its only local alias.
        if (messageRecords.size == 1) {
            add(messageRecords.single().url)
            return@buildSet
        }
        // Otherwise only records whose transport URL matches the item are aliases.
        val canonical = canonicalMediaPreferenceUrl(item.url)
        addAll(
            messageRecords
                .filter { record -> record.transportUrl?.let { canonicalMediaPreferenceUrl(it) } == canonical }
                .map { it.url }
        )
    }
}

/**
 * Example: serverSourceType " Message " and id "message:42" give ("message", "42"). The id
 * "message:" alone strips to empty and gives null.
 */
fun MediaItem.serverDeletionTargetOrNull(): MediaDeletionTarget? {
    // Requires both the backend source type and the backend id.
    val sourceType = serverSourceType
        ?.trim()
        ?.lowercase()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    val rawId = id
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: return null
    val prefix = "$sourceType:"
    val id = if (rawId.startsWith(prefix, ignoreCase = true)) {
        rawId.substring(prefix.length).trim()
    } else {
        rawId
    }
    return id.takeIf { it.isNotEmpty() }?.let { MediaDeletionTarget(sourceType, it) }
}

/**
 * source_type values that mark a row as generated. They are compared after lowercasing.
 */
private val GENERATED_MEDIA_SOURCE_TYPES = setOf(
    "generated",
    "generation",
    "generation_job",
    "generated_image",
    "generated_video"
)

private val UPLOADED_MEDIA_SOURCE_TYPES = setOf(
    "uploaded",
    "message"
)

private const val FAILED_MEDIA_STATUS = "failed"

/**
 * Fallback classification for rows that have no source type or recognised id prefix.
 */
private fun isLegacyGeneratedMediaUrl(rawUrl: String): Boolean {
    val normalized = rawUrl.trim().lowercase()
    return "/api/gen/" in normalized ||
        "/generated/" in normalized ||
        "/generations/" in normalized
}

/**
 * This is a substring match, so MIME types such as "image/png" work. Image words are checked
 * first, so a hint containing both kinds counts as Image.
 */
private fun mediaKindFromHint(rawHint: String?): MediaKind? {
    val hint = rawHint?.trim()?.lowercase().orEmpty()
    return when {
        "image" in hint || "photo" in hint || "picture" in hint -> MediaKind.Image
        "video" in hint || "movie" in hint -> MediaKind.Video
        else -> null
    }
}

/**
 * Keys are tried in order. A key whose value gives no kind does not stop the search.
 */
private fun firstMediaKind(root: JsonObject, vararg keys: String): MediaKind? {
    keys.forEach { key ->
        val value = root.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        mediaKindFromHint(value)?.let { return it }
    }
    return null
}

/**
 * Data URLs are classified by MIME prefix. Otherwise the extension is read after removing the
 * query, the fragment and trailing slashes. Example: ".../clip.MP4?t=1" gives "mp4", so Video.
 */
private fun mediaKindFromUrl(rawUrl: String): MediaKind? {
    val normalized = rawUrl.trim().lowercase()
    if (normalized.startsWith("data:image/")) return MediaKind.Image
    if (normalized.startsWith("data:video/")) return MediaKind.Video
    val extension = normalized
        .substringBefore('?')
        .substringBefore('#')
        .trimEnd('/')
        .substringAfterLast('.', "")
    return when (extension) {
        "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "webp" -> MediaKind.Image
        "m4v", "mkv", "mov", "mp4", "webm" -> MediaKind.Video
        else -> null
    }
}

/**
 * Non-primitive values, blank values and missing keys are skipped. A numeric primitive is returned
 * as its string form.
 */
private fun firstString(root: JsonObject, vararg keys: String): String? {
    for (key in keys) {
        val value = root.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()
        if (!value.isNullOrBlank()) return value
    }
    return null
}

/**
 * Values that fail numeric conversion, and values of zero or below, are skipped, and the next key
 * is tried.
 */
private fun positiveLongField(root: JsonObject, vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { key ->
        root.get(key)
            ?.takeIf { it.isJsonPrimitive }
            ?.asJsonPrimitive
            ?.let { primitive -> runCatching { primitive.asLong }.getOrNull() }
            ?.takeIf { it > 0L }
    }

private fun durationNumber(root: JsonObject, vararg keys: String): Double? =
    keys.firstNotNullOfOrNull { key ->
        val value = root.get(key)
            ?.takeIf { it.isJsonPrimitive }
            ?.asJsonPrimitive
            ?.let { primitive -> runCatching { primitive.asDouble }.getOrNull() }
        // NaN, infinities and non-positive values are rejected.
        value?.takeIf { it.isFinite() && it > 0.0 }
    }

/**
 * Millisecond fields win over second fields, and root over metadata. Example: duration 2.5 gives
 * 2500. Any positive value that rounds down to 0 becomes 1.
 */
private fun mediaDurationMillis(root: JsonObject): Long? {
    val meta = root.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
    durationNumber(root, "duration_ms", "durationMs")?.let { return it.toLong().coerceAtLeast(1L) }
    meta?.let { durationNumber(it, "duration_ms", "durationMs") }
        ?.let { return it.toLong().coerceAtLeast(1L) }
    val seconds = durationNumber(root, "duration_seconds", "durationSeconds", "duration")
        ?: meta?.let { durationNumber(it, "duration_seconds", "durationSeconds", "duration") }
    return seconds?.let { (it * 1_000.0).toLong().coerceAtLeast(1L) }
}

/**
 * Checks the root, then "metadata", then "meta", using the same key list each time.
 */
private fun mediaSizeBytes(root: JsonObject): Long? {
    val keys = arrayOf("size_bytes", "sizeBytes", "file_size", "fileSize", "content_length", "contentLength")
    val metadata = root.get("metadata")?.takeIf { it.isJsonObject }?.asJsonObject
    val meta = root.get("meta")?.takeIf { it.isJsonObject }?.asJsonObject
    return positiveLongField(root, *keys)
        ?: metadata?.let { positiveLongField(it, *keys) }
        ?: meta?.let { positiveLongField(it, *keys) }
}

/**
 * Reads the size of a local file, content URI or data URL. It returns null for other schemes,
 * failures and non-positive sizes.
 */
fun localMediaSizeBytes(context: Context, rawUrl: String): Long? {
    val uri = runCatching { Uri.parse(rawUrl.trim()) }.getOrNull() ?: return null
    return when (uri.scheme?.lowercase()) {
        "file" -> runCatching { File(requireNotNull(uri.path)).length() }.getOrNull()?.takeIf { it > 0L }
        "content" -> runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getColumnIndex(OpenableColumns.SIZE)
                        .takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let(cursor::getLong)
                } else {
                    null
                }
            }
        }.getOrNull()?.takeIf { it > 0L }
        "data" -> {
            val payload = rawUrl.substringAfter(',', "").takeIf(String::isNotEmpty) ?: return null
            if (rawUrl.substringBefore(',').contains(";base64", ignoreCase = true)) {
                // Count decoded bytes without allocating the complete image byte array.
                (payload.length.toLong() * 3L / 4L - payload.takeLast(2).count { it == '=' })
                    .coerceAtLeast(1L)
            } else {
                // A non-base64 payload is counted as its UTF-8 byte length, without
                // percent-decoding.
                payload.toByteArray(Charsets.UTF_8).size.toLong().coerceAtLeast(1L)
            }
        }
        else -> null
    }
}
