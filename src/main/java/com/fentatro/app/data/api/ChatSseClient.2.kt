package com.fentatro.app.data.api

import com.google.gson.JsonObject
import java.net.URI

private const val DONE_EVENT = "done"
private const val ERROR_EVENT = "error"
private const val GENERATED_IMAGE_EVENT = "generated_image"
private const val GENERATED_VIDEO_EVENT = "generated_video"
const val INTERRUPTED_STREAM_MESSAGE = "Соединение прервано до завершения ответа. Попробуй ещё раз."
private const val MAX_CHAT_ERROR_MESSAGE_CHARS = 240
private const val MAX_CHAT_ERROR_PEEK_BYTES = 16384L
private const val MAX_NEWS_CATEGORY_LENGTH = 48
private const val MAX_NEWS_CATEGORY_RAW_LENGTH = 256
private const val MAX_PARSED_NEWS_DIGEST_ITEMS = 40
const val MEMORY_FILE_NOT_FOUND_ERROR = "memory_file_not_found"
private const val MEMORY_USED_EVENT = "memory_used"
private const val NEWS_DIGEST_EVENT = "news_digest"

internal val MEMORY_FILE_VISIBILITY_RETRY_DELAYS_MILLIS = listOf(450L, 1100L)
internal val TRANSIENT_CHAT_HTTP_STATUSES = setOf(408, 425, 429)
private val ENDPOINT_FALLBACK_WHITESPACE_REGEX = Regex("\\s+")
private val HTTP_ERROR_WHITESPACE_REGEX = Regex("\\s+")
internal val TECHNICAL_ERROR_CODE_REGEX = Regex("[a-z0-9_.-]+")
private val TECHNICAL_ERROR_MARKERS = listOf("exception", "traceback", "stack trace", "sqlstate", "<html")
private val GENERIC_ROUTE_NOT_FOUND_TEXT = setOf("not found", "404", "404 not found")
private val GENERIC_ROUTE_NOT_FOUND_JSON = setOf(
    "{\"error\":\"notfound\"}",
    "{\"message\":\"notfound\"}",
    "{\"detail\":\"notfound\"}",
    "{\"error\":\"404notfound\"}",
    "{\"detail\":\"404notfound\"}",
)
private val ROUTE_NOT_FOUND_JSON_MARKERS = listOf(
    "\"code\":\"route_not_found\"",
    "\"code\":\"endpoint_not_found\"",
    "\"error\":\"route_not_found\"",
    "\"error\":\"endpoint_not_found\"",
)
internal val GENERATION_STARTED_EVENTS = setOf(
    "generation_started",
    "generation_queued",
    "media_generation_started",
    "image_generation_started",
    "video_generation_started",
)
internal val GENERATION_PROGRESS_EVENTS = setOf(
    "generation_progress",
    "media_generation_progress",
    "image_generation_progress",
    "video_generation_progress",
    "generation_status",
    "media_generation_status",
)
internal val GENERATION_FAILED_EVENTS = setOf(
    "generation_failed",
    "image_generation_failed",
    "video_generation_failed",
)
private val NEWS_WHITESPACE_REGEX = Regex("\\s+")
private val NEWS_BIDI_CONTROL_REGEX = Regex("[\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")
internal val TERMINAL_EVENTS = setOf(DONE_EVENT, ERROR_EVENT)
internal val WEB_SEARCH_RESULT_EVENTS = setOf("web_search_result", "sources", "web_sources")
private val NEWS_DIGEST_PAYLOAD_KEYS = listOf("data", "payload", "result")
private val NEWS_DIGEST_ITEM_PAYLOAD_KEYS = listOf("article", "item", "story")
private val NEWS_DIGEST_TITLE_KEYS = listOf("title", "headline", "name")

/**
 * Decides whether an error response means the endpoint route itself is missing,
 * so the request may be retried on the legacy endpoint.
 */
fun legacyEndpointFallbackAllowed(
    statusCode: Int,
    errorBody: String,
    contentType: String?,
): Boolean {
    // A 405 always allows the fallback, and any status other than 404 or 405 never does.
    if (statusCode == 405) return true
    if (statusCode != 404) return false
    // Only the first 16384 characters are inspected, which bounds the work done on large error
    // pages.
    val trimmed = errorBody.take(MAX_CHAT_ERROR_PEEK_BYTES.toInt()).trim()
    // An empty or whitespace-only 404 body is treated as a missing route.
    if (trimmed.isEmpty()) return true
    val lower = trimmed.lowercase()
    // All whitespace is removed so JSON spacing does not matter: { "error": "Not Found" } compacts
    // to {"error":"notfound"}, which is in the generic set.
    val compact = ENDPOINT_FALLBACK_WHITESPACE_REGEX.replace(lower, "")
    val first = trimmed.firstOrNull()
    val looksJson = contentType?.contains("json", ignoreCase = true) == true || first == '{' || first == '['
    if (looksJson) {
        if (ROUTE_NOT_FOUND_JSON_MARKERS.any { compact.contains(it) }) return true
        // Any other JSON 404 keeps the error rather than falling back.
        return compact in GENERIC_ROUTE_NOT_FOUND_JSON
    }
    if (lower in GENERIC_ROUTE_NOT_FOUND_TEXT) return true
    if (lower.startsWith("cannot post ") || lower.startsWith("cannot get ")) return true
    val looksHtml = contentType?.contains("html", ignoreCase = true) == true ||
        lower.startsWith("<!doctype html") ||
        lower.startsWith("<html")
    // An HTML page must mention both "404" and "not found" to count.
    return looksHtml && lower.contains("404") && lower.contains("not found")
}

/** Returns a short, user-presentable error text, or null when the body looks technical. */
internal fun String.safeHttpErrorText(): String? {
    // The body is cut to 240 characters before the checks, so markers past that point are not
    // seen.
    val text = HTTP_ERROR_WHITESPACE_REGEX.replace(this, " ").trim().take(MAX_CHAT_ERROR_MESSAGE_CHARS)
    // A bare lowercase token such as "rate_limited" is treated as a code, not a message.
    if (text.isEmpty() || TECHNICAL_ERROR_CODE_REGEX.matches(text)) return null
    val lower = text.lowercase()
    if (TECHNICAL_ERROR_MARKERS.any { lower.contains(it) }) return null
    val first = text.firstOrNull()
    // Bodies that start like markup or JSON are never shown to the user.
    if (first == '<' || first == '{' || first == '[') return null
    return text
}

fun chatClientType(request: ChatSendRequest): String {
    // A memory file on the request or on any attachment selects the "web" client type.
    if (!request.memoryFileId.isNullOrBlank()) return "web"
    return if (request.attachments.any { it.memoryFileId.isNotBlank() }) "web" else "android"
}

fun chatNewsDigestChunkOrNull(
    type: String?,
    payloadEvent: String?,
    sseEventName: String?,
    payload: JsonObject,
    apiBaseUrl: String = "https://app.example/",
): ChatStreamChunk.NewsDigest? {
    var candidates = payload.newsDigestPayloadCandidates()
    if (type != NEWS_DIGEST_EVENT && payloadEvent != NEWS_DIGEST_EVENT && sseEventName != NEWS_DIGEST_EVENT) {
        // Without an explicit event name, only nested objects tagged as a news digest qualify.
        candidates = candidates.filter { it.hasNewsDigestDiscriminator() }
    }
    // Candidates are tried in order (root, then data, payload, result), and the first one that
    // parses wins.
    val digest = candidates.firstNotNullOfOrNull { parseNewsDigestPayload(it, apiBaseUrl) } ?: return null
    return ChatStreamChunk.NewsDigest(digest)
}

fun parseNewsDigestPayload(
    payload: JsonObject,
    apiBaseUrl: String = "https://app.example/",
): NewsDigestDto? {
    val items = payload.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
    // The cap of 40 applies to raw items, so entries dropped below still use up slots.
    val indexed = items.take(MAX_PARSED_NEWS_DIGEST_ITEMS).mapIndexedNotNull { index, element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapIndexedNotNull null
        // An item with no title of its own is dropped, even if its source has one.
        val fallbackTitle = item.newsDigestTitleOrNull() ?: return@mapIndexedNotNull null
        val source = parseWebSource(item, apiBaseUrl) ?: return@mapIndexedNotNull null
        // With no publisher and no parseable host, the item is dropped.
        val publisher = source.publisher ?: newsSourceHost(source.url) ?: return@mapIndexedNotNull null
        IndexedValue(
            index,
            NewsDigestItemDto(
                source.title.takeIf { it.isNotBlank() } ?: fallbackTitle,
                source.snippet,
                source.imageUrl,
                publisher,
                source.url,
                source.publishedAt,
                sanitizeNewsCategory(item.newsPrimitiveString("category")),
            ),
        )
    }
    if (indexed.isEmpty()) return null
    // A value that cannot be read as an int becomes null.
    val requestedHero = payload.get("hero_index")
        ?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asInt }.getOrNull() }
    // The hero index refers to the raw item position; map it to the position among parsed items.
    val heroPosition = requestedHero?.let { hero ->
        indexed.indexOfFirst { it.index == hero }.takeIf { it >= 0 }
    }
    // Defaults to the first item; the flag records whether the requested hero was found.
    return NewsDigestDto(indexed.map { it.value }, heroPosition ?: 0, heroPosition != null)
}

private fun JsonObject.newsDigestPayloadCandidates(): List<JsonObject> {
    val root = this
    return buildList {
        add(root)
        for (key in NEWS_DIGEST_PAYLOAD_KEYS) {
            root.get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.let { add(it) }
        }
    }
}

private fun JsonObject.hasNewsDigestDiscriminator(): Boolean =
    newsPrimitiveString("type") == NEWS_DIGEST_EVENT || newsPrimitiveString("event") == NEWS_DIGEST_EVENT

private fun JsonObject.newsDigestTitleOrNull(): String? {
    val item = this
    val candidates = buildList {
        add(item)
        for (key in NEWS_DIGEST_ITEM_PAYLOAD_KEYS) {
            item.get(key)?.takeIf { it.isJsonObject }?.asJsonObject?.let { add(it) }
        }
    }
    return candidates.firstNotNullOfOrNull { candidate ->
        NEWS_DIGEST_TITLE_KEYS.firstNotNullOfOrNull { candidate.newsPrimitiveString(it) }
    }
}

/**
 * Numeric values are accepted as their string form, and blank values become null.
 */
private fun JsonObject.newsPrimitiveString(name: String): String? =
    get(name)
        ?.takeIf { it.isJsonPrimitive }
        ?.asJsonPrimitive
        ?.takeIf { it.isString || it.isNumber }
        ?.asString
        ?.trim()
        ?.takeIf { it.isNotBlank() }

/** Strips bidi controls and control characters, collapses whitespace and bounds the length. */
private fun sanitizeNewsCategory(raw: String?): String? =
    raw?.take(MAX_NEWS_CATEGORY_RAW_LENGTH)
        ?.let { NEWS_BIDI_CONTROL_REGEX.replace(it, "") }
        ?.map { if (it < ' ') ' ' else it }
        ?.joinToString("")
        ?.let { NEWS_WHITESPACE_REGEX.replace(it, " ") }
        ?.trim()
        ?.take(MAX_NEWS_CATEGORY_LENGTH)
        ?.takeIf { it.isNotBlank() }

/**
 * Unparseable URLs give null. "Example.COM." becomes "example.com".
 */
private fun newsSourceHost(url: String): String? = runCatching {
    URI(url).host
        ?.lowercase()
        ?.trimEnd('.')
        ?.takeIf { it.isNotBlank() }
}.getOrNull()

fun chatStreamStatusChunk(type: String?, payload: JsonObject): ChatStreamChunk? {
    when (type) {
        "generation_failed" -> Unit
        "credits_remaining" -> Unit
    }
    return null
}

/**
 * An empty delta yields no chunk.
 */
fun chatDeltaOrNull(delta: String): ChatStreamChunk.Delta? =
    delta.takeIf { it.isNotEmpty() }?.let { ChatStreamChunk.Delta(it) }
