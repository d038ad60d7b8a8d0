package com.fentatro.app.data.web

import java.io.IOException
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

@Singleton
class WebImageRepository @Inject constructor(
    @Named("weatherOkHttp") client: OkHttpClient,
) {
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful and yields null.
     */
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun findOne(query: String): WebSearchImage? = findOne(listOfNotNull(extractWebImageSubject(query)))

    suspend fun findOne(subjects: List<String>): WebSearchImage? {
        val uniqueSubjects = subjects
            .asSequence()
            .mapNotNull(::extractWebImageSubject)
            .distinctBy { it.lowercase() }
            .take(MAX_LOOKUP_SUBJECTS)
            .toList()
        if (uniqueSubjects.isEmpty()) return null
        return withContext(Dispatchers.IO) {
            // One deadline covers every subject together. When it expires, the result is null.
            withTimeoutOrNull(LOOKUP_TIMEOUT_MILLIS) {
                uniqueSubjects.firstNotNullOfOrNull { findOneUncached(it) }
            }
        }
    }

    internal suspend fun findOneUncached(subject: String): WebSearchImage? {
        val language = if (CYRILLIC_REGEX.containsMatchIn(subject)) "ru" else "en"
        val entity = wikidataSearchCandidates(subject)
            .firstNotNullOfOrNull { candidate ->
                loadJson(wikidataSearchUrl(candidate, language))
                    ?.let(::parseWikidataEntities)
                    ?.firstOrNull { isWikidataEntityRelevant(candidate, it.label) }
            } ?: return null
        val isPlace = isGeographicEntityDescription(entity.description)
        val isPerson = isPersonEntityDescription(entity.description)
        if (!isPlace && !isPerson) return null

        val filename = loadJson(wikidataImageClaimUrl(entity.id))
            ?.let(::parseWikidataImageFilename)
        // The entity's own image claim is tried first. If it yields nothing reusable, the Commons
        // search runs.
        filename?.let { claimedFile ->
            parseCommonsReusableImage(
                json = loadJson(commonsImageInfoUrl(claimedFile, language)).orEmpty(),
                preferLandscape = isPlace,
                preferPortrait = isPerson,
            )?.let { return it }
        }

        // Fall back to a Commons search, narrowed by category before an unfiltered search.
        val categories = when {
            // A null category means an unfiltered search, which is always tried last.
            isPlace -> listOf("nature", "landscape", null)
            isPerson -> listOf("portrait", null)
            else -> emptyList()
        }
        categories.forEach { category ->
            val json = loadJson(commonsSearchUrl(entity.id, language, category)) ?: return@forEach
            parseCommonsReusableImage(json, preferLandscape = isPlace, preferPortrait = isPerson)
                ?.let { return it }
        }
        return null
    }

    private suspend fun loadJson(url: HttpUrl): String? = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", WIKIMEDIA_USER_AGENT)
            .build()
        val call = client.newCall(request)
        // Cancellation, including the lookup timeout, also aborts the HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // Resumes only while the coroutine is active, so a callback that arrives after
                // cancellation does nothing.
                if (continuation.isActive) continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // Read errors and oversized or unsuccessful bodies all resolve to null. The body
                // is closed either way.
                val json = runCatching { response.use(::readBoundedJson) }.getOrNull()
                if (continuation.isActive) continuation.resume(json)
            }
        })
    }

    @Throws(IOException::class)
    internal fun readBoundedJson(response: Response): String? {
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        // An unknown length is reported as -1 and passes this check. The loop below still enforces
        // the limit.
        if (body.contentLength() > MAX_JSON_BYTES) return null
        val source = body.source()
        val buffer = Buffer()
        var readSoFar = 0L
        // Reads up to one byte past the limit so that oversized bodies are detected.
        while (readSoFar <= MAX_JSON_BYTES) {
            // Each read is capped so the total never passes the limit by more than one byte. With
            // a 786432-byte limit and 786432 bytes already read, toRead is 1.
            val toRead = READ_CHUNK_BYTES.coerceAtMost(MAX_JSON_BYTES + 1 - readSoFar)
            val read = source.read(buffer, toRead)
            if (read == -1L) break
            readSoFar += read
        }
        if (readSoFar > MAX_JSON_BYTES) return null
        return buffer.readUtf8()
    }

    private companion object {
        const val MAX_JSON_BYTES = 768L * 1024L
        const val MAX_LOOKUP_SUBJECTS = 4
        const val LOOKUP_TIMEOUT_MILLIS = 9_000L
        const val READ_CHUNK_BYTES = 8L * 1024L
        const val WIKIMEDIA_USER_AGENT = "FentatroAndroid/0.2.9 (https://app.example)"
    }
}
