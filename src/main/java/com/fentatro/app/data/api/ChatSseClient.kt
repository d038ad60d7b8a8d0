/*
 * Turns a chat send request into an HTTP POST and reads the Server-Sent Events reply line by line,
 * emitting each frame as a ChatStreamChunk from a cold Flow that runs on the IO dispatcher. Before
 * any stream is read, send goes through a retry layer for memory-file attachments that the server
 * may not see yet. That layer wraps an endpoint layer which retries on the legacy send route when
 * the stream route looks missing. A non-success response becomes one Error chunk built from a
 * peeked body. A success is split into frames that parsePayload passes through a fixed chain of
 * classifiers, and the first match wins.
 */
package com.fentatro.app.data.api

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.di.apiBaseUrl
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URI
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.job
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val DONE_EVENT = "done"
private const val ERROR_EVENT = "error"
private const val GENERATED_IMAGE_EVENT = "generated_image"
private const val GENERATED_VIDEO_EVENT = "generated_video"
/**
 * Public so callers can recognise the text of the recoverable interruption error that
 * sendException produces.
 */
const val INTERRUPTED_STREAM_MESSAGE = "Соединение прервано до завершения ответа. Попробуй ещё раз."
/**
 * Cap applied by safeHttpErrorText after whitespace is collapsed, so it counts visible characters.
 */
private const val MAX_CHAT_ERROR_MESSAGE_CHARS = 240
/**
 * Byte limit for peekBody on error responses. legacyEndpointFallbackAllowed also uses it as a
 * character count on the body string.
 */
private const val MAX_CHAT_ERROR_PEEK_BYTES = 16384L
/**
 * Final length of a sanitized news category. The raw limit below is applied first, so regex work
 * on a huge value stays bounded.
 */
private const val MAX_NEWS_CATEGORY_LENGTH = 48
private const val MAX_NEWS_CATEGORY_RAW_LENGTH = 256
/**
 * Items past this raw position are ignored, so a hero_index beyond it can never match.
 */
private const val MAX_PARSED_NEWS_DIGEST_ITEMS = 40
/**
 * Matched case-insensitively both against a structured error code and against a body consisting
 * only of this word.
 */
const val MEMORY_FILE_NOT_FOUND_ERROR = "memory_file_not_found"
private const val MEMORY_USED_EVENT = "memory_used"
private const val NEWS_DIGEST_EVENT = "news_digest"

/**
 * One retry after each delay. That gives at most three attempts, and each attempt may be two HTTP
 * calls because of the endpoint fallback.
 */
internal val MEMORY_FILE_VISIBILITY_RETRY_DELAYS_MILLIS = listOf(450L, 1100L)
/**
 * httpErrorChunk marks these statuses, and every status of 500 or above, as recoverable.
 */
internal val TRANSIENT_CHAT_HTTP_STATUSES = setOf(408, 425, 429)
private val ENDPOINT_FALLBACK_WHITESPACE_REGEX = Regex("\\s+")
private val HTTP_ERROR_WHITESPACE_REGEX = Regex("\\s+")
/**
 * Used both ways: a body that matches it entirely is rejected as user text, and an "error" string
 * that matches it is accepted as a code. "memory_file_not_found" matches; "File missing" does not,
 * because of the capital letter and the space.
 */
internal val TECHNICAL_ERROR_CODE_REGEX = Regex("[a-z0-9_.-]+")
/**
 * Substring checks on the lowercased text, so a marker anywhere in the first 240 characters hides
 * the whole message.
 */
private val TECHNICAL_ERROR_MARKERS = listOf("exception", "traceback", "stack trace", "sqlstate", "<html")
/**
 * Compared against the whole trimmed, lowercased body, so "Not Found" matches but "Not Found:
 * chat" does not.
 */
private val GENERIC_ROUTE_NOT_FOUND_TEXT = setOf("not found", "404", "404 not found")
/**
 * Compared after lowercasing and removing all whitespace, so a body of { "detail": "Not Found" }
 * compacts to {"detail":"notfound"} and matches.
 */
private val GENERIC_ROUTE_NOT_FOUND_JSON = setOf(
    "{\"error\":\"notfound\"}",
    "{\"message\":\"notfound\"}",
    "{\"detail\":\"notfound\"}",
    "{\"error\":\"404notfound\"}",
    "{\"detail\":\"404notfound\"}",
)
/**
 * Substring markers looked for in the compacted body, so they also match when other fields sit
 * around them.
 */
private val ROUTE_NOT_FOUND_JSON_MARKERS = listOf(
    "\"code\":\"route_not_found\"",
    "\"code\":\"endpoint_not_found\"",
    "\"error\":\"route_not_found\"",
    "\"error\":\"endpoint_not_found\"",
)
/**
 * Compared with trimmed, lowercased event names. In generationChunkOrNull, failed events are
 * checked first, then generated image or video, then progress, then these.
 */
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
/**
 * Removes invisible bidirectional formatting characters, which could otherwise reorder how the
 * category text is displayed.
 */
private val NEWS_BIDI_CONTROL_REGEX = Regex("[\\u061C\\u200E\\u200F\\u202A-\\u202E\\u2066-\\u2069]")
/**
 * Any of the type, payload event or SSE event name can select these, and the read loop stops after
 * the chunk they produce.
 */
internal val TERMINAL_EVENTS = setOf(DONE_EVENT, ERROR_EVENT)
internal val WEB_SEARCH_RESULT_EVENTS = setOf("web_search_result", "sources", "web_sources")
/**
 * Object values under these keys are tried as digest payloads after the root object itself.
 */
private val NEWS_DIGEST_PAYLOAD_KEYS = listOf("data", "payload", "result")
/**
 * Nested item objects whose title fields are used when the item has no title of its own.
 */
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
    // A 405 falls back whatever the body says; every other non-404 status never falls back.
    if (statusCode == 405) return true
    if (statusCode != 404) return false
    // Only the first 16384 characters are inspected, so a huge error page costs no more than that.
    val trimmed = errorBody.take(MAX_CHAT_ERROR_PEEK_BYTES.toInt()).trim()
    // An empty 404 body gives no sign of an application error, so it is treated as a missing
    // route.
    if (trimmed.isEmpty()) return true
    val lower = trimmed.lowercase()
    // Removing every whitespace character lets pretty-printed JSON match the compact marker and
    // generic sets.
    val compact = ENDPOINT_FALLBACK_WHITESPACE_REGEX.replace(lower, "")
    val first = trimmed.firstOrNull()
    val looksJson = contentType?.contains("json", ignoreCase = true) == true || first == '{' || first == '['
    if (looksJson) {
        // A JSON 404 that matches neither the markers nor the generic set, such as
        // {"error":"session_not_found"}, returns false. An application-level 404 is therefore not
        // retried on the legacy route.
        if (ROUTE_NOT_FOUND_JSON_MARKERS.any { compact.contains(it) }) return true
        return compact in GENERIC_ROUTE_NOT_FOUND_JSON
    }
    if (lower in GENERIC_ROUTE_NOT_FOUND_TEXT) return true
    // Covers the plain-text replies some server frameworks give for an unknown path, such as
    // "Cannot POST /api/chat/stream".
    if (lower.startsWith("cannot post ") || lower.startsWith("cannot get ")) return true
    val looksHtml = contentType?.contains("html", ignoreCase = true) == true ||
        lower.startsWith("<!doctype html") ||
        lower.startsWith("<html")
    // An HTML page falls back only when it mentions both "404" and "not found", so other HTML
    // error pages do not.
    return looksHtml && lower.contains("404") && lower.contains("not found")
}

/** Returns a short, user-presentable error text, or null when the body looks technical. */
internal fun String.safeHttpErrorText(): String? {
    // Example: "  Invalid\n\n  attachment  " becomes "Invalid attachment" before the 240-character
    // cap.
    val text = HTTP_ERROR_WHITESPACE_REGEX.replace(this, " ").trim().take(MAX_CHAT_ERROR_MESSAGE_CHARS)
    // A bare code such as "rate_limited" returns null, so callers use their own default message
    // instead.
    if (text.isEmpty() || TECHNICAL_ERROR_CODE_REGEX.matches(text)) return null
    val lower = text.lowercase()
    if (TECHNICAL_ERROR_MARKERS.any { lower.contains(it) }) return null
    val first = text.firstOrNull()
    // Text that starts like markup or JSON is treated as technical and withheld.
    if (first == '<' || first == '{' || first == '[') return null
    return text
}

/**
 * Returns "web" whenever a memory file id is set on the request or on any attachment, and
 * "android" otherwise. execute sends this value as the X-Client-Type header.
 */
fun chatClientType(request: ChatSendRequest): String {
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
    // The root object comes first, so a digest at the top level wins over one nested under data,
    // payload or result.
    var candidates = payload.newsDigestPayloadCandidates()
    // If any of the three event names is "news_digest", every candidate may be parsed without its
    // own type or event tag.
    if (type != NEWS_DIGEST_EVENT && payloadEvent != NEWS_DIGEST_EVENT && sseEventName != NEWS_DIGEST_EVENT) {
        // Without an explicit event name, only nested objects tagged as a news digest qualify.
        candidates = candidates.filter { it.hasNewsDigestDiscriminator() }
    }
    // The first candidate that yields at least one item wins; null means the frame is not a
    // digest.
    val digest = candidates.firstNotNullOfOrNull { parseNewsDigestPayload(it, apiBaseUrl) } ?: return null
    return ChatStreamChunk.NewsDigest(digest)
}

fun parseNewsDigestPayload(
    payload: JsonObject,
    apiBaseUrl: String = "https://app.example/",
): NewsDigestDto? {
    // A missing or non-array "items" field rejects the whole candidate.
    val items = payload.get("items")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
    // Raw positions are kept with IndexedValue so hero_index can be remapped after items are
    // dropped. An item is dropped if it is not an object, has no title, gives no web source, or
    // has neither a publisher nor a URL host.
    val indexed = items.take(MAX_PARSED_NEWS_DIGEST_ITEMS).mapIndexedNotNull { index, element ->
        val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapIndexedNotNull null
        val fallbackTitle = item.newsDigestTitleOrNull() ?: return@mapIndexedNotNull null
        val source = parseWebSource(item, apiBaseUrl) ?: return@mapIndexedNotNull null
        // The URL host stands in for a missing publisher; a URL without a host drops the item.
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
    // When every item is dropped, the payload is not a digest, so the caller tries the next
    // candidate.
    if (indexed.isEmpty()) return null
    // A hero_index that is missing, not a primitive, or not readable as an integer is ignored.
    val requestedHero = payload.get("hero_index")
        ?.takeIf { it.isJsonPrimitive }
        ?.let { runCatching { it.asInt }.getOrNull() }
    // The hero index refers to the raw item position; map it to the position among parsed items.
    val heroPosition = requestedHero?.let { hero ->
        indexed.indexOfFirst { it.index == hero }.takeIf { it >= 0 }
    }
    // The third argument records whether the hero position came from the payload rather than the
    // default 0.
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

/**
 * Either the "type" or the "event" field may carry the tag, which is compared exactly after
 * trimming.
 */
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
    // Candidates are scanned in order, and within each the keys title, headline and name, so the
    // item's own headline beats its article's title.
    return candidates.firstNotNullOfOrNull { candidate ->
        NEWS_DIGEST_TITLE_KEYS.firstNotNullOfOrNull { candidate.newsPrimitiveString(it) }
    }
}

/**
 * Numbers are accepted and returned as their text. Values are trimmed, and blank or non-primitive
 * values give null.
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
 * A URL that fails to parse, or has no host, gives null. A host written in capitals with a
 * trailing dot comes back lowercase without the dot.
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
 * An empty string gives null so no empty delta is emitted; whitespace-only text is kept.
 */
fun chatDeltaOrNull(delta: String): ChatStreamChunk.Delta? =
    delta.takeIf { it.isNotEmpty() }?.let { ChatStreamChunk.Delta(it) }

/**
 * Holds no state besides the injected client and Gson, so one instance serves concurrent sends.
 * Each send builds its own frame buffers inside its flow.
 */
@Singleton
class ChatSseClient @Inject constructor(
    @Named("sseOkHttp") private val okHttp: OkHttpClient,
    private val gson: Gson,
) {
    /**
     * Отправляет сообщение и как Flow эмитит [ChatStreamChunk] по мере прихода SSE-событий.
     */
    fun send(
        request: ChatSendRequest,
        expectedSession: AuthSessionSnapshot,
        callTimeoutMillis: Long? = null,
    ): Flow<ChatStreamChunk> = flow {
        // This runs inside the flow builder, so nothing is sent until the flow is collected, and
        // each new collection sends the request again.
        val response = executeWithMissingAttachmentVisibilityRetry(request, expectedSession, callTimeoutMillis)
        // use closes the response on every exit, including the early returns, the break after a
        // terminal chunk, and thrown read errors.
        response.use { resp ->
            if (!resp.isSuccessful) {
                // A non-success status yields exactly one Error chunk, and the body is never read
                // as a stream.
                emit(httpErrorChunk(resp))
                return@use
            }
            val source = resp.body?.source()
            if (source == null) {
                emit(ChatStreamChunk.Error("Сервер вернул пустой поток. Попробуй ещё раз."))
                return@use
            }
            // dataBuf gathers the data lines of the current frame and pendingEvent its event name.
            // Both are reset at each blank line.
            val dataBuf = mutableListOf<String>()
            var pendingEvent: String? = null
            var sawTerminalChunk = false
            // exhausted blocks until more bytes arrive or the body ends; a call timeout or a
            // cancel makes it throw, which the catch turns into an error chunk.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                when {
                    // A blank line ends an SSE frame, and only then is the frame parsed.
                    line.isBlank() -> {
                        val chunk = parseSseFrame(pendingEvent, dataBuf)
                        dataBuf.clear()
                        if (chunk != null) {
                            // After a Done or Error chunk, reading stops and any bytes left in the
                            // body are ignored.
                            val terminal = chunk is ChatStreamChunk.Done || chunk is ChatStreamChunk.Error
                            if (terminal) sawTerminalChunk = true
                            emit(chunk)
                            if (terminal) break
                        }
                        // The event name is cleared even when the frame produced no chunk, so it
                        // cannot leak into the next frame.
                        pendingEvent = null
                    }
                    // Lines of other kinds, such as comment lines starting with ":" or id: and
                    // retry: fields, fall through and are ignored.
                    line.startsWith("event:") -> pendingEvent = line.removePrefix("event:").trim()
                    // Only leading spaces are removed. parseSseFrame joins several data lines of
                    // one frame with newlines.
                    line.startsWith("data:") -> dataBuf += line.removePrefix("data:").trimStart()
                }
            }
            // The body ended without a terminal chunk, so a last frame that had no closing blank
            // line is flushed here.
            if (!sawTerminalChunk) {
                val trailingChunk = parseSseFrame(pendingEvent, dataBuf)
                if (trailingChunk != null) {
                    if (trailingChunk is ChatStreamChunk.Done || trailingChunk is ChatStreamChunk.Error) {
                        sawTerminalChunk = true
                    }
                    emit(trailingChunk)
                }
                // If even the flushed frame was not terminal, a recoverable error is added. A
                // successful stream that ends early therefore still gives the collector a terminal
                // chunk.
                if (!sawTerminalChunk) {
                    emit(
                        ChatStreamChunk.Error(
                            "Соединение прервано до завершения ответа. Попробуй ещё раз.",
                            recoverable = true,
                        )
                    )
                }
            }
        }
    }.catch { error ->
        emit(sendException(error))
    }.flowOn(Dispatchers.IO)

    /**
     * A failed request or a broken stream ends the flow with one recoverable error chunk;
     * cancellation is passed on.
     */
    private fun sendException(error: Throwable): ChatStreamChunk.Error {
        // Cancellation is rethrown so that stopping the collector ends the flow instead of
        // emitting an error chunk.
        if (error is CancellationException) throw error
        return ChatStreamChunk.Error(INTERRUPTED_STREAM_MESSAGE, recoverable = true)
    }

    private suspend fun executeWithEndpointFallback(
        request: ChatSendRequest,
        expectedSession: AuthSessionSnapshot,
        callTimeoutMillis: Long?,
    ): okhttp3.Response {
        // The stream route is always tried first; the legacy route is used only when the reply
        // looks like a missing route.
        val streamResponse = execute(request, expectedSession, "/api/chat/stream", callTimeoutMillis)
        if (!shouldFallbackToLegacyChatEndpoint(streamResponse)) return streamResponse
        // The first response is closed before the second call so its connection is released.
        streamResponse.close()
        return execute(request, expectedSession, "/api/chat/send", callTimeoutMillis)
    }

    @OptIn(InternalCoroutinesApi::class)
    private suspend fun execute(
        request: ChatSendRequest,
        expectedSession: AuthSessionSnapshot,
        endpoint: String,
        callTimeoutMillis: Long?,
    ): okhttp3.Response {
        // The request body is the whole ChatSendRequest serialized by Gson. The AuthSessionTag
        // carrying the expected session epoch is stored under its class key, so code in the OkHttp
        // chain can read it with request.tag(AuthSessionTag::class.java).
        val httpRequest = Request.Builder()
            // Resolved rather than appended: the trimmed characters are blank here, so appending the
            // absolute endpoint to a base ending in "/" gave a double slash.
            .url(apiBaseUrl().trimEnd(*charArrayOf()).toHttpUrl().resolve(endpoint)!!)
            .post(gson.toJson(request).toRequestBody("application/json".toMediaType()))
            .header("Accept", "text/event-stream")
            .header("Content-Type", "application/json")
            .header("X-Client-Type", chatClientType(request))
            // The header name is blank in this source; OkHttp rejects an empty name, so it is skipped.
            .apply { "".takeIf { it.isNotEmpty() }?.let { name -> header(name, TimeZone.getDefault().id) } }
            .tag(AuthSessionTag::class.java, AuthSessionTag(expectedSession.epoch))
            .build()
        val call = okHttp.newCall(httpRequest)
        // A null or non-positive value leaves the client's own timeout in place.
        if (callTimeoutMillis != null && callTimeoutMillis > 0L) {
            // An OkHttp call timeout covers the whole call, including reading the streamed body,
            // so a long reply is cut off at this limit and ends as a recoverable error.
            call.timeout().timeout(callTimeoutMillis, TimeUnit.MILLISECONDS)
        }
        // The blocking execute ignores coroutine cancellation, so this handler cancels the OkHttp
        // call when the job starts cancelling. A blocked connect or read then throws. The
        // onCancelling form needs the InternalCoroutinesApi opt-in.
        val parentCall = coroutineContext.job
        parentCall.invokeOnCompletion(onCancelling = true) { cause ->
            if (cause is CancellationException) call.cancel()
        }
        // This blocks the thread; flowOn(Dispatchers.IO) in send keeps it off the collector's
        // thread.
        return call.execute()
    }

    private suspend fun executeWithMissingAttachmentVisibilityRetry(
        request: ChatSendRequest,
        expectedSession: AuthSessionSnapshot,
        callTimeoutMillis: Long?,
    ): okhttp3.Response {
        var response = executeWithEndpointFallback(request, expectedSession, callTimeoutMillis)
        // Without a memory file id, even a memory_file_not_found reply is returned unchanged.
        if (!hasMemoryAttachment(request)) return response
        // With delays of 450 and 1100 ms, the client waits at most about 1.55 s in total. The
        // response after the last delay is returned without being checked again.
        MEMORY_FILE_VISIBILITY_RETRY_DELAYS_MILLIS.forEach { delayMillis ->
            if (!isMissingMemoryFileResponse(response)) return response
            response.close()
            delay(delayMillis)
            response = executeWithEndpointFallback(request, expectedSession, callTimeoutMillis)
        }
        return response
    }

    private fun hasMemoryAttachment(request: ChatSendRequest): Boolean =
        !request.memoryFileId.isNullOrBlank() || request.attachments.any { it.memoryFileId.isNotBlank() }

    /**
     * A success never counts as a missing file, and its stream is never peeked.
     */
    private fun isMissingMemoryFileResponse(response: okhttp3.Response): Boolean {
        if (response.isSuccessful) return false
        // peekBody reads up to the limit without consuming the body, so httpErrorChunk can peek it
        // again later. A read failure counts as an empty body.
        val rawBody = runCatching { response.peekBody(MAX_CHAT_ERROR_PEEK_BYTES).string() }.getOrDefault("")
        val errorCode = structuredChatErrorCode(rawBody)
        val trimmedRaw = rawBody.trim().trim(*charArrayOf())
        // A match is either a structured code equal to the constant or a body consisting only of
        // the constant.
        return errorCode.equals(MEMORY_FILE_NOT_FOUND_ERROR, ignoreCase = true) ||
            trimmedRaw.equals(MEMORY_FILE_NOT_FOUND_ERROR, ignoreCase = true)
    }

    private fun shouldFallbackToLegacyChatEndpoint(response: okhttp3.Response): Boolean {
        // A live stream is never peeked: peekBody would wait for 16 KiB or the end of the reply.
        if (response.isSuccessful) return false
        // The same non-consuming peek, so a response that does not fall back still has its body
        // for httpErrorChunk.
        val rawBody = runCatching { response.peekBody(MAX_CHAT_ERROR_PEEK_BYTES).string() }.getOrDefault("")
        return legacyEndpointFallbackAllowed(
            statusCode = response.code,
            errorBody = rawBody,
            contentType = response.body?.contentType()?.toString(),
        )
    }

    private fun httpErrorChunk(response: okhttp3.Response): ChatStreamChunk.Error {
        val code = response.code
        val rawBody = runCatching { response.peekBody(MAX_CHAT_ERROR_PEEK_BYTES).string() }.getOrDefault("")
        val errorCode = structuredChatErrorCode(rawBody)
        // Unlike the retry check, the constant may appear anywhere in the body here, for example
        // inside a longer message.
        val isMissingMemoryFile = errorCode.equals(MEMORY_FILE_NOT_FOUND_ERROR, ignoreCase = true) ||
            rawBody.contains(MEMORY_FILE_NOT_FOUND_ERROR, ignoreCase = true)
        // The first matching branch wins, so a missing memory file takes priority over the HTTP
        // status.
        val message = when {
            isMissingMemoryFile -> "Прикреплённый файл больше недоступен. Прикрепи его заново."
            // Statuses 400, 409 and 422 prefer the server's own message when it passes
            // safeHttpErrorText, and fall back to a fixed text otherwise.
            code == 400 -> readableServerError(rawBody) ?: "Не удалось обработать запрос. Проверь текст и вложения."
            code == 401 -> "Сессия истекла. Войди в аккаунт ещё раз."
            code == 403 -> "Для этого действия не хватает доступа."
            code == 404 -> "Запрошенные данные больше недоступны."
            code in setOf(408, 425) -> "Сервер не успел обработать запрос. Попробуй ещё раз."
            code == 409 -> readableServerError(rawBody) ?: "Состояние запроса изменилось. Обнови чат и попробуй ещё раз."
            code == 413 -> "Вложение слишком большое. Выбери файл меньшего размера."
            code == 422 -> readableServerError(rawBody) ?: "Сервер не смог обработать данные сообщения."
            code == 429 -> "Слишком много запросов. Подожди немного и попробуй ещё раз."
            code >= 500 -> "Сервис временно недоступен. Попробуй ещё раз чуть позже."
            else -> "Не удалось отправить сообщение (код $code)."
        }
        // Set on every HTTP-status error, requestRejectedBeforeStream tells these apart from
        // errors raised while reading a stream. The code and fileId are null when the body gives
        // none.
        return ChatStreamChunk.Error(
            message = message,
            recoverable = code in TRANSIENT_CHAT_HTTP_STATUSES || code >= 500,
            code = errorCode,
            requestRejectedBeforeStream = true,
            fileId = structuredChatErrorFileId(rawBody),
        )
    }

    /**
     * Order: top-level "code", then error.code, then a top-level "error" string that looks like a
     * code, then a nested error.error. Example: {"error":"memory_file_not_found"} gives that code,
     * while {"error":"File is gone"} gives null.
     */
    private fun structuredChatErrorCode(rawBody: String): String? {
        // A body that does not parse, or parses to something other than an object, has no
        // structured code.
        val root = runCatching { gson.fromJson(rawBody, JsonElement::class.java) }.getOrNull()
        if (root == null || !root.isJsonObject) return null
        val obj = root.asJsonObject
        val nested = obj.objectOrNull("error")
        return obj.stringOrNull("code")
            ?: nested?.stringOrNull("code")
            ?: obj.stringOrNull("error")?.takeIf { TECHNICAL_ERROR_CODE_REGEX.matches(it) }
            ?: nested?.stringOrNull("error")?.takeIf { TECHNICAL_ERROR_CODE_REGEX.matches(it) }
    }

    private fun structuredChatErrorFileId(rawBody: String): String? {
        val root = runCatching { gson.fromJson(rawBody, JsonElement::class.java) }.getOrNull()
        if (root == null || !root.isJsonObject) return null
        val obj = root.asJsonObject
        val nested = obj.objectOrNull("error")
        // Top-level id keys are searched before those of the nested "error" object.
        return obj.attachmentFileIdOrNull()
            ?: nested?.attachmentFileIdOrNull()
    }

    private fun readableServerError(rawBody: String): String? {
        val root = runCatching { gson.fromJson(rawBody, JsonElement::class.java) }.getOrNull()
        if (root == null || !root.isJsonObject) return null
        val obj = root.asJsonObject
        val nested = obj.objectOrNull("error")
        // Only the first field present is checked. If it fails safeHttpErrorText, the result is
        // null even when a later field would have passed.
        return (
            obj.stringOrNull("message")
                ?: obj.stringOrNull("detail")
                ?: obj.stringOrNull("error")
                ?: nested?.stringOrNull("message")
                ?: nested?.stringOrNull("detail")
            )?.let { it.safeHttpErrorText() }
    }

    private fun parseSseFrame(eventName: String?, dataLines: List<String>): ChatStreamChunk? {
        // A frame with an event name but no data can still be terminal; other frames without data
        // produce nothing.
        if (dataLines.isEmpty()) {
            return bareTerminalChunkOrNull(eventName)
        }
        val payload = dataLines.joinToString("\n")
        return parsePayload(payload, eventName)
    }

    private fun parsePayload(payload: String, sseEventName: String?): ChatStreamChunk? {
        val text = payload.trim()
        // A whitespace-only payload is handled like a frame without data.
        if (text.isEmpty()) return bareTerminalChunkOrNull(sseEventName)
        // The [DONE] sentinel ends the stream with a Done chunk that carries no session details.
        if (text == "[DONE]") return ChatStreamChunk.Done(null, null, null)
        val parsed = runCatching { gson.fromJson(text, JsonElement::class.java) }.getOrNull()
        if (parsed == null) {
            // Не-JSON data-кадр молча игнорируем.
            return null
        }
        // A top-level array only produces a chunk when the SSE event name is memory_used and it
        // holds at least one valid fact.
        if (parsed.isJsonArray) {
            val facts = memoryUsedFacts(parsed.asJsonArray)
            return memoryUsedChunkOrNull(null, null, sseEventName, facts)
        }
        // A payload that parses to a primitive, or to JSON null, yields no chunk.
        val obj = parsed.takeIf { it.isJsonObject }?.asJsonObject ?: return null

        val payloadEvent = obj.stringOrNull("event")
        // Example: the frame "event: done" with data {"type":"chunk"} resolves type to "chunk".
        // terminalChunkOrNull still checks all three names, so the frame still becomes Done.
        val type = obj.stringOrNull("type") ?: payloadEvent ?: sseEventName

        // Order matters, because earlier classifiers claim a frame first. A generation_failed
        // event becomes MediaGenerationFailed before the terminal or tool checks run.
        generationChunkOrNull(type, payloadEvent, sseEventName, obj)?.let { return it }
        terminalChunkOrNull(type, payloadEvent, sseEventName, obj)?.let { return it }

        // Сообщения прогресса стадии.
        chatStreamStatusChunk(type, obj)?.let { return it }

        chatNewsDigestChunkOrNull(type, payloadEvent, sseEventName, obj)?.let { return it }

        // Результат веб-поиска по имени события.
        webSearchResultChunkOrNull(type, payloadEvent, sseEventName, obj)?.let { return it }

        // «Чат учёл память»
        memoryUsedChunkOrNull(type, payloadEvent, sseEventName, memoryUsedFacts(obj))?.let { return it }

        // Вызов инструмента чата (tool_call).
        toolCallChunkOrNull(type, payloadEvent, sseEventName, obj)?.let { return it }

        // Only the resolved type is used from here on; the payload event and SSE event names no
        // longer count.
        return when (type) {
            "chunk", "token", "message" -> {
                // "content" takes priority over "delta"; if both are missing, the empty string
                // gives null and no chunk.
                val delta = obj.stringOrNull("content") ?: obj.stringOrNull("delta") ?: ""
                chatDeltaOrNull(delta)
            }
            "truncated" -> {
                ChatStreamChunk.Delta("\n\n…(ответ был обрезан — попроси продолжить)")
            }
            "suggestions" -> {
                val arr = obj.getAsJsonArray("suggestions")
                // A missing "suggestions" array gives an empty Suggestions chunk rather than none.
                val list = arr?.mapNotNull { it.asString } ?: emptyList()
                ChatStreamChunk.Suggestions(list)
            }
            "tool_result" -> {
                // A tool result that carries web or flight search signals is reported as a web
                // search result instead of a generic ToolResult.
                if (isWebSearchResult(obj)) {
                    ChatStreamChunk.WebSearchResult(webSearchQuery(obj), webSources(obj))
                } else {
                    val toolId = obj.stringOrNull("")
                        ?: obj.stringOrNull("tool_id")
                        ?: obj.stringOrNull("toolCallId")
                        ?: obj.stringOrNull("tool_call_id")
                        ?: "tool"
                    val summary = obj.stringOrNull("summary") ?: obj.stringOrNull("result")
                    ChatStreamChunk.ToolResult(toolId, summary)
                }
            }
            "open_loop" -> {
                // An open loop needs non-blank text. The category defaults to "general" and the
                // confidence to 0.0.
                val loopText = obj.get("text")?.asString ?: ""
                if (loopText.isNotBlank()) {
                    ChatStreamChunk.OpenLoop(
                        loopText,
                        obj.get("category")?.asString ?: "general",
                        obj.get("confidence")?.asDouble ?: 0.0,
                    )
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private fun toolCallChunkOrNull(
        type: String?,
        payloadEvent: String?,
        sseEventName: String?,
        obj: JsonObject,
    ): ChatStreamChunk.ToolCall? {
        val toolCall = obj.objectOrNull("tool_call")
        val explicitToolCall = listOfNotNull(type, payloadEvent, sseEventName).any { it == "tool_call" }
        val noEventName = type == null && payloadEvent == null && sseEventName == null
        var toolFunction = toolCall?.objectOrNull("function")
        val hasToolName = listOf(
            obj.stringOrNull("name"),
            obj.stringOrNull("tool"),
            obj.stringOrNull("tool_name"),
            toolCall?.stringOrNull("name"),
            toolCall?.stringOrNull("tool"),
            toolCall?.stringOrNull("tool_name"),
            toolFunction?.stringOrNull("name"),
        ).any { !it.isNullOrBlank() }
        // A frame counts as a tool call when any of its names is "tool_call", or when it has no
        // name at all but carries a tool name. Example: {"name":"calc","args":{}} without any
        // event qualifies, but the same object with type "chunk" does not.
        if (!explicitToolCall && !(noEventName && hasToolName)) return null

        // Id keys inside tool_call are searched before top-level ones; the literal "tool" is the
        // last fallback.
        val toolId =
            toolCall?.stringOrNull("")
                ?: toolCall?.stringOrNull("tool_id")
                ?: toolCall?.stringOrNull("toolCallId")
                ?: toolCall?.stringOrNull("tool_call_id")
                ?: toolCall?.stringOrNull("call_id")
                ?: obj.stringOrNull("")
                ?: obj.stringOrNull("tool_id")
                ?: obj.stringOrNull("toolCallId")
                ?: obj.stringOrNull("tool_call_id")
                ?: obj.stringOrNull("call_id")
                ?: "tool"
        // The function object comes from tool_call when present, and otherwise from the top level.
        toolFunction = toolFunction ?: obj.objectOrNull("function")
        // The name falls back to the tool id when no name field is found.
        val name =
            toolCall?.stringOrNull("name")
                ?: toolCall?.stringOrNull("tool")
                ?: toolCall?.stringOrNull("tool_name")
                ?: toolFunction?.stringOrNull("name")
                ?: obj.stringOrNull("name")
                ?: obj.stringOrNull("tool")
                ?: obj.stringOrNull("tool_name")
                ?: toolId
        val args =
            toolCall?.stringArgs()
                ?: emptyMap<String, String>()
        // Top-level arguments are used when tool_call gives none, including when all its argument
        // values are non-primitive.
        val finalArgs = args.ifEmpty { obj.stringArgs() }
        return ChatStreamChunk.ToolCall(id = toolId, name = name, args = finalArgs)
    }

    private fun webSearchResultChunkOrNull(
        type: String?,
        payloadEvent: String?,
        sseEventName: String?,
        obj: JsonObject,
    ): ChatStreamChunk.WebSearchResult? {
        // Any of the three names in WEB_SEARCH_RESULT_EVENTS qualifies; the query and sources may
        // still come out empty.
        val isWebSearch = listOfNotNull(type, payloadEvent, sseEventName).any { it in WEB_SEARCH_RESULT_EVENTS }
        if (!isWebSearch) return null
        return ChatStreamChunk.WebSearchResult(webSearchQuery(obj), webSources(obj))
    }

    private fun terminalChunkOrNull(
        type: String?,
        payloadEvent: String?,
        sseEventName: String?,
        obj: JsonObject,
    ): ChatStreamChunk? {
        // Names are checked in the order type, payload event, SSE event name, so a type of "error"
        // beats an SSE event of "done".
        val terminalType = listOfNotNull(type, payloadEvent, sseEventName).firstOrNull { it in TERMINAL_EVENTS }
            ?: return null
        return when (terminalType) {
            // camelCase keys are tried before snake_case; missing fields stay null.
            DONE_EVENT -> ChatStreamChunk.Done(
                sessionId = obj.stringOrNull("sessionId") ?: obj.stringOrNull("session_id"),
                sessionTitle = obj.stringOrNull("sessionTitle") ?: obj.stringOrNull("session_title"),
                creditsRemaining = obj.intOrNull("creditsRemaining") ?: obj.intOrNull("credits_remaining"),
            )
            ERROR_EVENT -> {
                val nested = obj.objectOrNull("error")
                // The nested error message comes first, then the top-level message, then a
                // top-level "error" string, and finally the generic text.
                val message = nested?.stringOrNull("message")
                    ?: obj.stringOrNull("message")
                    ?: obj.stringOrNull("error")
                    ?: "stream error"
                ChatStreamChunk.Error(
                    message = message,
                    code = obj.stringOrNull("code")
                        ?: obj.objectOrNull("error")?.stringOrNull("code")
                        ?: obj.stringOrNull("error")?.takeIf { TECHNICAL_ERROR_CODE_REGEX.matches(it) },
                    fileId = obj.attachmentFileIdOrNull()
                        ?: nested?.attachmentFileIdOrNull(),
                )
            }
            else -> null
        }
    }

    private fun bareTerminalChunkOrNull(eventName: String?): ChatStreamChunk? {
        // Only the exact lowercase names match here, without trimming.
        return when (eventName) {
            DONE_EVENT -> ChatStreamChunk.Done(null, null, null)
            ERROR_EVENT -> ChatStreamChunk.Error("stream error")
            else -> null
        }
    }

    private fun isWebSearchResult(obj: JsonObject): Boolean {
        val toolName = obj.stringOrNull("name") ?: obj.stringOrNull("tool_name")
        val resultType = obj.stringOrNull("result_type") ?: obj.stringOrNull("tool_type")
        // Any single signal is enough; a "sources" key counts even when its value is not an array.
        return toolName == "web_search" ||
            toolName == "flight_search" ||
            resultType == "web_search" ||
            resultType == "flight_search" ||
            obj.has("sources") ||
            obj.sourceArrayOrNull() != null
    }

    private fun webSearchQuery(obj: JsonObject): String {
        val args = obj.objectOrNull("args")
        val result = obj.objectOrNull("result")
        val data = obj.objectOrNull("data")
        // The first non-blank query in the listed order wins; with none, the query is the empty
        // string.
        return obj.stringOrNull("query")?.takeIf { it.isNotBlank() }
            ?: args?.stringOrNull("query")?.takeIf { it.isNotBlank() }
            ?: result?.stringOrNull("query")?.takeIf { it.isNotBlank() }
            ?: data?.stringOrNull("query")?.takeIf { it.isNotBlank() }
            ?: result?.objectOrNull("data")?.stringOrNull("query")?.takeIf { it.isNotBlank() }
            ?: ""
    }

    private fun webSources(obj: JsonObject): List<WebSource> {
        // Entries that are not objects are skipped, and so are entries parseWebSource rejects.
        return obj.sourceArrayOrNull()
            ?.mapNotNull { source -> if (source.isJsonObject) parseWebSource(source.asJsonObject) else null }
            ?: emptyList()
    }

    /**
     * The first array found in this order is used, even when an array further down holds the
     * entries.
     */
    private fun JsonObject.sourceArrayOrNull(): JsonArray? =
        arrayOrNull("results")
            ?: arrayOrNull("sources")
            ?: arrayOrNull("result")
            ?: objectOrNull("data")?.arrayOrNull("results")
            ?: objectOrNull("data")?.arrayOrNull("sources")
            ?: objectOrNull("result")?.arrayOrNull("results")
            ?: objectOrNull("result")?.arrayOrNull("sources")
            ?: objectOrNull("result")?.objectOrNull("data")?.arrayOrNull("results")
            ?: objectOrNull("result")?.objectOrNull("data")?.arrayOrNull("sources")

    private fun memoryUsedChunkOrNull(
        type: String?,
        payloadEvent: String?,
        sseEventName: String?,
        facts: List<MemoryUsedFact>,
    ): ChatStreamChunk.MemoryUsed? {
        // Names are trimmed and compared case-insensitively. A memory_used frame without valid
        // facts returns null, so parsing moves on to the tool-call check.
        val isMemoryUsed = listOfNotNull(type, payloadEvent, sseEventName).any {
            it.trim().equals(MEMORY_USED_EVENT, ignoreCase = true)
        }
        return if (isMemoryUsed && facts.isNotEmpty()) ChatStreamChunk.MemoryUsed(facts) else null
    }

    /**
     * The first non-blank value among these keys wins.
     */
    private fun JsonObject.attachmentFileIdOrNull(): String? =
        listOf("fileId", "file_id", "memoryFileId", "memory_file_id", "attachmentId", "attachment_id")
            .firstNotNullOfOrNull { key -> stringOrNull(key)?.takeIf { it.isNotBlank() } }

    private fun memoryUsedFacts(obj: JsonObject): List<MemoryUsedFact> {
        // The first of these keys that holds an array is used; a missing or non-array value gives
        // no facts.
        val list = obj.arrayOrNull("facts")
            ?: obj.arrayOrNull("memoryUsed")
            ?: obj.arrayOrNull("memory_used")
            ?: obj.arrayOrNull("results")
            ?: return emptyList()
        return memoryUsedFacts(list)
    }

    private fun memoryUsedFacts(list: JsonArray): List<MemoryUsedFact> {
        return list.mapNotNull { item ->
            if (!item.isJsonObject) return@mapNotNull null
            val fact = item.asJsonObject
            // A fact needs both a non-empty trimmed id and a non-empty trimmed label; otherwise it
            // is dropped.
            val id = listOf("", "memory_id", "memoryId")
                .firstNotNullOfOrNull { key -> fact.stringOrNull(key)?.trim()?.takeIf { it.isNotEmpty() } }
            val label = listOf("label", "fact", "canonical", "text")
                .firstNotNullOfOrNull { key -> fact.stringOrNull(key)?.trim()?.takeIf { it.isNotEmpty() } }
            if (id != null && label != null) MemoryUsedFact(id, label) else null
        }
    }

    private fun JsonObject.objectOrNull(name: String): JsonObject? =
        get(name)?.takeIf { it.isJsonObject }?.asJsonObject

    private fun JsonObject.arrayOrNull(name: String): JsonArray? =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonObject.stringOrNull(name: String): String? =
        get(name)?.stringOrNull()

    /**
     * Numeric strings are also read, and a value that cannot be read as an integer gives null.
     */
    private fun JsonObject.intOrNull(name: String): Int? =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { element ->
            runCatching { element.asInt }.getOrNull()
        }

    /**
     * Numbers and booleans come back as their text. JSON null is not a primitive, so it gives
     * null.
     */
    private fun JsonElement.stringOrNull(): String? =
        if (isJsonPrimitive) asJsonPrimitive.asString else null

    private fun JsonObject.stringArgs(): Map<String, String> {
        // Argument objects are preferred to argument strings; a string is parsed as JSON and
        // ignored when it fails to parse.
        val args = objectOrNull("args")
            ?: objectOrNull("arguments")
            ?: objectOrNull("function")?.objectOrNull("arguments")
            ?: stringOrNull("arguments")?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
            ?: objectOrNull("function")?.stringOrNull("arguments")?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
            ?: return emptyMap()
        // Only primitive values are kept, numbers as text. Nested objects and arrays are dropped.
        return args.entrySet()
            .mapNotNull { (key, value) ->
                val stringValue = value.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.asString
                stringValue?.let { key to it }
            }
            .toMap()
    }

    private fun generatedMediaOrNull(obj: JsonObject): GeneratedMediaDto? {
        val data = obj.objectOrNull("data")
        // Deeper, more specific objects are tried before the root; distinct removes an object that
        // appears twice.
        val candidates = listOfNotNull(
            data?.objectOrNull("result"),
            data?.objectOrNull("output"),
            data?.objectOrNull("media"),
            obj.objectOrNull("result"),
            obj.objectOrNull("output"),
            obj.objectOrNull("media"),
            data,
            obj,
        ).distinct()
        // Without a URL there is no media. generationChunkOrNull then returns null, and parsing
        // continues with the terminal check.
        val url = candidates.firstNotNullOfOrNull { it.generatedMediaUrlOrNull() } ?: return null
        // The prompt is taken from the first candidate that has one, which need not be the one
        // that gave the URL.
        val prompt = candidates.firstNotNullOfOrNull { it.stringOrNull("prompt") }
        return GeneratedMediaDto(url, prompt)
    }

    private fun JsonObject.generatedMediaUrlOrNull(): String? {
        return listOf(
            "url",
            "result_url",
            "resultUrl",
            "image_url",
            "imageUrl",
            "video_url",
            "videoUrl",
            "media_url",
            "mediaUrl",
            "output_url",
            "outputUrl",
        ).firstNotNullOfOrNull { key ->
            stringOrNull(key)?.trim()?.takeIf { it.isNotEmpty() }
        }
    }

    private fun generationChunkOrNull(
        type: String?,
        payloadEvent: String?,
        sseEventName: String?,
        obj: JsonObject,
    ): ChatStreamChunk? {
        // Names are trimmed, lowercased and deduplicated; empty names are dropped.
        val lowerEvents = listOfNotNull(type, payloadEvent, sseEventName)
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
        // A failure event wins over every other generation event in the same frame.
        if (lowerEvents.any { it in GENERATION_FAILED_EVENTS }) {
            val message = obj.generationErrorText()
                ?: "Не удалось завершить генерацию. Попробуй ещё раз."
            return ChatStreamChunk.MediaGenerationFailed(message)
        }
        // If both generated video and generated image names are present, video wins.
        val type = when {
            GENERATED_VIDEO_EVENT in lowerEvents -> com.fentatro.app.domain.models.GeneratedMediaType.Video
            GENERATED_IMAGE_EVENT in lowerEvents -> com.fentatro.app.domain.models.GeneratedMediaType.Image
            else -> null
        }
        if (type != null) {
            val completed = generatedMediaOrNull(obj) ?: return null
            return if (type == com.fentatro.app.domain.models.GeneratedMediaType.Video) {
                ChatStreamChunk.GeneratedVideo(completed)
            } else {
                ChatStreamChunk.GeneratedImage(completed)
            }
        }
        val progressEvent = lowerEvents.any { it in GENERATION_PROGRESS_EVENTS }
        if (progressEvent) {
            val objects = obj.generationObjects()
            val statusText = objects.firstGenerationString("status", "state", "jobStatus", "job_status")
            val progressPercent = objects.firstServerProgressPercent()
            // A progress event with neither a status nor a percent yields nothing here and goes on
            // to the started check.
            if (statusText != null || progressPercent != null) {
                return ChatStreamChunk.MediaGenerationProgress(
                    jobId = obj.generationJobIdOrNull(),
                    mediaType = obj.generationMediaTypeOrNull(lowerEvents),
                    status = statusText,
                    progressPercent = progressPercent,
                )
            }
        }
        if (lowerEvents.any { it in GENERATION_STARTED_EVENTS }) {
            val startedType = obj.generationMediaType(lowerEvents)
            val jobId = obj.generationJobIdOrNull()
            // A job id makes this a tracked job. Without one, the start is reported with just the
            // media type, prompt and any percent.
            if (!jobId.isNullOrBlank()) {
                return ChatStreamChunk.GenerationJobStarted(
                    jobId = jobId,
                    mediaType = startedType,
                    progressPercent = obj.generationObjects().firstServerProgressPercent(),
                )
            }
            val prompt = obj.generationObjects().firstNotNullOfOrNull { it.stringOrNull("prompt") }
            return ChatStreamChunk.MediaGenerationStarted(
                mediaType = startedType,
                prompt = prompt,
                progressPercent = obj.generationObjects().firstServerProgressPercent(),
            )
        }
        return null
    }

    private fun JsonObject.generationJobIdOrNull(): String? {
        val objects = generationObjects()
        // Named job id keys are searched across all generation objects before the empty key is
        // tried.
        return objects.firstGenerationString("jobId", "job_id", "generationId", "generation_id")
            ?: objects.firstGenerationString("")
    }

    private fun List<JsonObject>.firstGenerationString(vararg keys: String): String? {
        // Objects form the outer loop and keys the inner one, so object order beats key order. A
        // job_id in data.job wins over a jobId on the root.
        return firstNotNullOfOrNull { obj ->
            keys.firstNotNullOfOrNull { key ->
                obj.stringOrNull(key)?.trim()?.takeIf { it.isNotEmpty() }
            }
        }
    }

    /**
     * Image is the default when neither the event names nor the payload indicate a type.
     */
    private fun JsonObject.generationMediaType(lowerEvents: Set<String>): com.fentatro.app.domain.models.GeneratedMediaType {
        return generationMediaTypeOrNull(lowerEvents)
            ?: com.fentatro.app.domain.models.GeneratedMediaType.Image
    }

    private fun JsonObject.generationMediaTypeOrNull(lowerEvents: Set<String>): com.fentatro.app.domain.models.GeneratedMediaType? {
        // Event names decide first: any name containing "video" beats one containing "image".
        if (lowerEvents.any { it.contains("video") }) return com.fentatro.app.domain.models.GeneratedMediaType.Video
        if (lowerEvents.any { it.contains("image") }) return com.fentatro.app.domain.models.GeneratedMediaType.Image
        // Only the first media-type field found is checked. If it mentions neither video nor
        // image, the result is null without looking further.
        val mediaText = generationObjects().firstNotNullOfOrNull { obj ->
            listOf("kind", "mediaType", "media_type", "generationType", "generation_type")
                .firstNotNullOfOrNull { key -> obj.stringOrNull(key) }
        }
        return when {
            mediaText?.contains("video", ignoreCase = true) == true -> com.fentatro.app.domain.models.GeneratedMediaType.Video
            mediaText?.contains("image", ignoreCase = true) == true -> com.fentatro.app.domain.models.GeneratedMediaType.Image
            else -> null
        }
    }

    private fun JsonObject.generationErrorText(): String? {
        // For each object, explicit message keys come before an "error" value. The first object
        // with any value wins, and a whitespace-only value then gives null rather than moving on.
        return generationObjects().firstNotNullOfOrNull { obj ->
            listOf("errorMessage", "error_message", "errorText", "error_text", "message")
                .firstNotNullOfOrNull { key -> obj.stringOrNull(key) }
                ?: obj.get("error")?.let { element ->
                    when {
                        element.isJsonPrimitive -> element.asString
                        element.isJsonObject -> element.asJsonObject.stringOrNull("message")
                        else -> null
                    }
                }
        }?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun JsonObject.generationObjects(): List<JsonObject> {
        val data = objectOrNull("data")
        // Order: data.job, job, data.generation, generation, data, then the root. distinct removes
        // repeats, so each object is searched once.
        return listOfNotNull(
            data?.objectOrNull("job"),
            objectOrNull("job"),
            data?.objectOrNull("generation"),
            objectOrNull("generation"),
            data,
            this,
        ).distinct()
    }
}
