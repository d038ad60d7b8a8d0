/*
 * Finds a reusable photo on Wikimedia Commons for a person or place named in a user query or in
 * Wikipedia source links, and decides whether such a lookup should run at all. Top-level functions
 * reduce raw text to a subject: they reject control characters, URLs, parameter assignments and
 * credential words, and they strip a leading request phrase. WebImageRepository resolves that
 * subject to a Wikidata entity and reads the entity's image claim. If that claim gives no usable
 * image, it searches Commons by the entity's depicts statement. Each response body is read under a
 * byte cap and parsed leniently with Gson, and candidates are filtered by host, license, MIME
 * type, size and non-photo keywords before a score picks one WebSearchImage. The remaining helpers
 * build the API URLs and compare image locators for identity.
 */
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
import com.fentatro.app.data.api.WebSource
import com.fentatro.app.util.platformRegex
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrl
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Holds one redirect-free HTTP client and looks up subjects one after another on the IO
 * dispatcher, with a single timeout covering the whole multi-subject lookup.
 */
@Singleton
class WebImageRepository @Inject constructor(
    @Named("weatherOkHttp") client: OkHttpClient,
) {
    /**
     * With redirects off, a 3xx response is not successful, so readBoundedJson returns null for it
     * instead of the call following it to another location.
     */
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Wraps a single query. Text that yields no subject becomes an empty list, so the result is
     * null without any request.
     */
    suspend fun findOne(query: String): WebSearchImage? = findOne(listOfNotNull(extractWebImageSubject(query)))

    /**
     * Tries up to four cleaned subjects in order and returns the first image found. All requests
     * for all subjects share the nine-second budget, and running out yields null.
     */
    suspend fun findOne(subjects: List<String>): WebSearchImage? {
        // Duplicates that differ only in case are dropped before the cap, so [Paris, paris, Rome]
        // looks up Paris, then Rome.
        val uniqueSubjects = subjects
            .asSequence()
            .mapNotNull(::extractWebImageSubject)
            .distinctBy { it.lowercase() }
            .take(MAX_LOOKUP_SUBJECTS)
            .toList()
        if (uniqueSubjects.isEmpty()) return null
        return withContext(Dispatchers.IO) {
            // Expiry cancels the pending request through loadJson's cancellation hook and produces
            // null instead of an exception.
            withTimeoutOrNull(LOOKUP_TIMEOUT_MILLIS) {
                uniqueSubjects.firstNotNullOfOrNull { findOneUncached(it) }
            }
        }
    }

    /**
     * Picks a language from the script, finds a Wikidata entity with a relevant label, requires it
     * to look like a place or a person, then tries its image claim before the Commons searches. A
     * failed request or an unparseable body only moves on to the next option.
     */
    internal suspend fun findOneUncached(subject: String): WebSearchImage? {
        // Any Cyrillic letter switches the searches and labels to Russian; all other text queries
        // in English.
        val language = if (CYRILLIC_REGEX.containsMatchIn(subject)) "ru" else "en"
        // Each spelling candidate is searched in turn. Among up to three hits, the first whose
        // label passes isWikidataEntityRelevant wins; no hit on any candidate ends the lookup.
        val entity = wikidataSearchCandidates(subject)
            .firstNotNullOfOrNull { candidate ->
                loadJson(wikidataSearchUrl(candidate, language))
                    ?.let(::parseWikidataEntities)
                    ?.firstOrNull { isWikidataEntityRelevant(candidate, it.label) }
            } ?: return null
        // Both flags can be true at once, and then both the landscape and the portrait bonuses
        // apply during scoring.
        val isPlace = isGeographicEntityDescription(entity.description)
        val isPerson = isPersonEntityDescription(entity.description)
        if (!isPlace && !isPerson) return null

        // The claimed filename is kept only when isSafeCommonsFilename accepts it, because it is
        // later placed into a File: title.
        val filename = loadJson(wikidataImageClaimUrl(entity.id))
            ?.let(::parseWikidataImageFilename)
        // A claimed file that fails any filter does not end the lookup; control falls through to
        // the searches. A failed fetch becomes an empty string, which fails to parse and yields
        // null.
        filename?.let { claimedFile ->
            parseCommonsReusableImage(
                json = loadJson(commonsImageInfoUrl(claimedFile, language)).orEmpty(),
                preferLandscape = isPlace,
                preferPortrait = isPerson,
            )?.let { return it }
        }

        // Fall back to a Commons search, narrowed by category before an unfiltered search.
        val categories = when {
            // A null entry means a search without a modifier, so a place tries nature, then
            // landscape, then an unmodified search.
            isPlace -> listOf("nature", "landscape", null)
            isPerson -> listOf("portrait", null)
            else -> emptyList()
        }
        // The first search whose results contain an acceptable image wins. A failed request skips
        // only that category.
        categories.forEach { category ->
            val json = loadJson(commonsSearchUrl(entity.id, language, category)) ?: return@forEach
            parseCommonsReusableImage(json, preferLandscape = isPlace, preferPortrait = isPerson)
                ?.let { return it }
        }
        return null
    }

    /**
     * Bridges OkHttp's asynchronous callback to a coroutine. The result is the body text, or null
     * on a network failure, a non-2xx status, an oversized body or a read error.
     */
    private suspend fun loadJson(url: HttpUrl): String? = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", WIKIMEDIA_USER_AGENT)
            .build()
        val call = client.newCall(request)
        // Cancelling the coroutine, for example when findOne's timeout expires, also cancels the
        // HTTP call.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                // The isActive check avoids resuming a continuation that was already cancelled; a
                // cancelled call also reports through onFailure.
                if (continuation.isActive) continuation.resume(null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, and runCatching turns an IOException
                // raised while reading into null.
                val json = runCatching { response.use(::readBoundedJson) }.getOrNull()
                if (continuation.isActive) continuation.resume(json)
            }
        })
    }

    /**
     * Returns the body as UTF-8 only for a 2xx response of at most 786,432 bytes. A declared
     * length above the cap is rejected before reading. An unknown length (-1) passes that first
     * test, so the loop enforces the cap on the bytes actually read.
     */
    @Throws(IOException::class)
    internal fun readBoundedJson(response: Response): String? {
        if (!response.isSuccessful) return null
        val body = response.body ?: return null
        if (body.contentLength() > MAX_JSON_BYTES) return null
        val source = body.source()
        val buffer = Buffer()
        var readSoFar = 0L
        // Reads up to one byte past the limit so that oversized bodies are detected.
        while (readSoFar <= MAX_JSON_BYTES) {
            // Each read asks for one chunk at most, and never for more than the single byte past
            // the cap. For example, at readSoFar = 786,430 the value is min(8,192, 786,433 −
            // 786,430) = 3.
            val toRead = READ_CHUNK_BYTES.coerceAtMost(MAX_JSON_BYTES + 1 - readSoFar)
            val read = source.read(buffer, toRead)
            // -1 marks the end of the body, so a body within the cap leaves the loop here.
            if (read == -1L) break
            readSoFar += read
        }
        // Reaching 786,433 bytes means the body is too large, and no partial text is returned.
        if (readSoFar > MAX_JSON_BYTES) return null
        return buffer.readUtf8()
    }

    /**
     * MAX_JSON_BYTES caps each response at 768 KiB and READ_CHUNK_BYTES caps each read at 8 KiB.
     * LOOKUP_TIMEOUT_MILLIS bounds the whole findOne call, not each request.
     */
    private companion object {
        const val MAX_JSON_BYTES = 768L * 1024L
        const val MAX_LOOKUP_SUBJECTS = 4
        const val LOOKUP_TIMEOUT_MILLIS = 9_000L
        const val READ_CHUNK_BYTES = 8L * 1024L
        const val WIKIMEDIA_USER_AGENT = "FentatroAndroid/0.2.9 (https://app.example)"
    }
}

/**
 * Every Wikidata and Commons URL builder starts from one of these two endpoints.
 */
private const val WIKIDATA_API_URL = "https://www.wikidata.org/w/api.php"
private const val COMMONS_API_URL = "https://commons.wikimedia.org/w/api.php"
private const val WIKIMEDIA_COMMONS_PREFIX = "/wikipedia/commons/"
private const val WIKIMEDIA_COMMONS_THUMB_PREFIX = "/wikipedia/commons/thumb/"
private const val WIKIPEDIA_ARTICLE_PATH_PREFIX = "/wiki/"
/**
 * Caps webImageLookupSubjects at four, the same cap that findOne applies.
 */
private const val MAX_WEB_IMAGE_LOOKUP_SUBJECTS = 4
private const val MAX_SUBJECT_LENGTH = 160
private const val MAX_DESCRIPTION_LENGTH = 220
private const val MAX_URL_LENGTH = 4096
/**
 * Both edges of an accepted image must be at least 320 px.
 */
private const val MIN_IMAGE_EDGE_PX = 320
private const val MAX_COMMONS_FILENAME_LENGTH = 240
/**
 * Attribution text is cut to 120 characters; descriptions and labels are cut to 220.
 */
private const val MAX_ATTRIBUTION_LENGTH = 120
private const val MAX_IMAGE_PIXELS = 4_000_000L * 30
private val WHITESPACE_REGEX = platformRegex("")
private val LICENSE_WHITESPACE_REGEX = platformRegex("")
private val BIDI_CONTROL_REGEX = platformRegex("")
private val HTML_TAG_REGEX = platformRegex("")
/**
 * Matches one leading request phrase in Russian or English, together with its following
 * preposition, so replace removes it: "tell me about Lisbon" becomes "Lisbon" and "sights in Rome"
 * becomes "Rome". Because it is anchored with ^, at most one phrase is stripped.
 */
private val REQUEST_PREFIX_REGEX = platformRegex(
    "^(?:" +
        "(?:расскажи(?:те)?(?:\\s+мне)?|покажи(?:те)?|найди(?:те)?|что\\s+ты\\s+знаешь|информация)" +
            "\\s+(?:(?:про|об|о)\\s+)?" +
        "|(?:кто\\s+(?:такой|такая|такие|был|была)|чем\\s+извест(?:ен|на|ны)|почему\\s+извест(?:ен|на|ны)|где\\s+(?:находится|расположен(?:а|о|ы)?)|что\\s+посмотреть|куда\\s+сходить)" +
            "\\s+(?:(?:в|во|на)\\s+)?" +
        "|(?:биография|история|достопримечательности)\\s+(?:(?:про|об|о|кого|чего)\\s+)?" +
        "|(?:tell\\s+me\\s+about|show\\s+me|find|who\\s+is|where\\s+is(?:\\s+located)?|biography\\s+of|history\\s+of|places\\s+to\\s+visit(?:\\s+in)?|sights(?:\\s+in)?)" +
            "\\s+" +
        ")",
    RegexOption.IGNORE_CASE,
)

/**
 * A narrower set of phrases that explicitly ask who someone is or was, where something is, or for
 * a biography or sights. Only extractExplicitPersonOrPlaceWebImageSubject uses it, as a test for
 * presence at the start of the text.
 */
private val EXPLICIT_PERSON_OR_PLACE_REQUEST_PREFIX_REGEX = platformRegex(
    "^(?:" +
        "(?:кто\\s+(?:такой|такая|такие|был|была)|чем\\s+извест(?:ен|на|ны)|почему\\s+извест(?:ен|на|ны)|где\\s+(?:находится|расположен(?:а|о|ы)?)|что\\s+посмотреть|куда\\s+сходить)" +
            "\\s+(?:(?:в|во|на)\\s+)?" +
        "|(?:биография|достопримечательности)\\s+(?:(?:про|об|о|кого|чего)\\s+)?" +
        "|(?:who\\s+is|who\\s+was|where\\s+is(?:\\s+located)?|biography\\s+of|places\\s+to\\s+visit(?:\\s+in)?|sights(?:\\s+in)?)" +
            "\\s+" +
        ")",
    RegexOption.IGNORE_CASE,
)

// A single conservative gate: any match skips the network lookup entirely.
private val UNSAFE_LOOKUP_QUERY_REGEX = platformRegex(
    "(?u)(?:" +
        // URLs, mail links and query-parameter canaries must not become Wikimedia lookups.
        "https?://|www\\.|mailto:|" +
        // Parameter names, tokens and modifiers are authentication material, not subjects.
        "\\b(?:(?:access|refresh|auth|bearer|id)[_-]?token|(?:api|client|consumer|private)[_-]?(?:key|secret)|" +
            "password|passwd|secret|token|парол\\p{L}*|токен\\p{L}*|секрет\\p{L}*|ключ\\p{L}*)\\b|" +
        // Any explicit parameter assignment is unsafe without maintaining an exhaustive name list.
        "[?&][^\\s=]{1,40}=|" +
        // Email-like addresses are not geographic subjects.
        "@" +
        ")",
    RegexOption.IGNORE_CASE,
)

private val OPAQUE_VALUE_REGEX = platformRegex("")

/**
 * Compared by exact equality with thumbmime, or with mime when no thumbnail type is given.
 */
private val SAFE_IMAGE_MIME_TYPES = setOf("image/jpeg", "image/png", "")

/**
 * Compared with the lowercase text after the last dot of a claimed filename.
 */
private val SAFE_COMMONS_FILE_EXTENSIONS = setOf("jpg", "jpeg", "png", "")

private val CREATIVE_COMMONS_LICENSE_REGEX = platformRegex("")

private val NON_ENTITY_NAME_REGEX = platformRegex("")

private val WIKIDATA_ENTITY_ID_REGEX = platformRegex("")

/**
 * isGeographicEntityDescription looks for each entry as a substring of the lowercased Wikidata
 * description.
 */
private val GEOGRAPHIC_DESCRIPTION_MARKERS = listOf(
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "",
)

/**
 * isPersonEntityDescription looks for each entry as a substring of the lowercased Wikidata
 * description.
 */
private val PERSON_DESCRIPTION_MARKERS = listOf(
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "",
)

/**
 * If any entry occurs in a candidate's lowercased title plus description, its score rises by 180.
 */
private val SCENIC_MARKERS = listOf(
    "nature", "natural", "landscape", "scenery", "mountain", "river", "lake", "forest",
    "cityscape", "skyline", "panorama", "view", "architecture",
    "paisaje", "naturaleza", "",
    "", "", "",
    "", "", "",
    "", "",
)

/**
 * These add a further 180, but only when a portrait is preferred.
 */
private val PORTRAIT_MARKERS = listOf(
    "portrait", "porträt", "retrato", "",
)

/**
 * Whole-word keywords for maps, flags, logos, icons, diagrams and emblems, plus coat of arms
 * separated by spaces, underscores or hyphens. A match in the title or description drops the
 * candidate.
 */
private val NON_PHOTO_REGEX =
    platformRegex("\\b(?:map|locator|flag|logo|icon|diagram|emblem|карта|флаг|логотип|диаграмма)\\b|coat[\\s_-]+of[\\s_-]+arms", RegexOption.IGNORE_CASE)

/**
 * Also covers Ё and ё, which lie outside the А-я range; a single match marks the subject as
 * Russian.
 */
internal val CYRILLIC_REGEX = platformRegex("[А-Яа-яЁё]")

/**
 * True only when web access was on, private mode was off, and the query yields a subject.
 */
fun shouldLoadWebSearchImage(
    webEnabledAtSend: Boolean,
    privateModeAtSend: Boolean,
    query: String,
): Boolean =
    webEnabledAtSend && !privateModeAtSend && extractWebImageSubject(query) != null

/**
 * True when at least one subject survives extraction, so an empty list gives false.
 */
fun shouldLoadWebSearchImage(
    webEnabledAtSend: Boolean,
    privateModeAtSend: Boolean,
    subjects: List<String>,
): Boolean {
    if (!webEnabledAtSend || privateModeAtSend) {
        return false
    }
    return subjects.any { extractWebImageSubject(it) != null }
}

/**
 * Orders the subjects for findOne: titles from Wikipedia source links come first, in source order,
 * then the subject from the server query. Duplicates are compared in root-locale lowercase, and
 * the first spelling is kept. For example, the titles Paris and paris plus the query Paris give
 * just [Paris].
 */
fun webImageLookupSubjects(
    serverQuery: String,
    sources: List<WebSource>,
): List<String> {
    val subjects = buildList {
        sources.asSequence()
            .mapNotNull { wikipediaSubjectFromSourceUrl(it.url) }
            .forEach(::add)
        extractWebImageSubject(serverQuery)?.let(::add)
    }
    val seen = mutableSetOf<String>()
    return subjects
        .filter { seen.add(it.lowercase(Locale.ROOT)) }
        .take(MAX_WEB_IMAGE_LOOKUP_SUBJECTS)
}

/**
 * Turns a Wikipedia article link into a subject. Only https links on wikipedia.org or its
 * subdomains with a /wiki/ path qualify. The title is percent-decoded as UTF-8 and underscores
 * become spaces, so the path /wiki/Eiffel_Tower yields Eiffel Tower.
 */
private fun wikipediaSubjectFromSourceUrl(raw: String): String? {
    if (!isTrustedWebImageSourceUrl(raw)) {
        return null
    }
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    // isTrustedWebImageSourceUrl also admits the Wikidata and Commons hosts, so this narrows the
    // check to Wikipedia.
    if (host != "wikipedia.org" && !host.endsWith(".wikipedia.org")) {
        return null
    }
    val path = uri.rawPath?.takeIf { it.startsWith(WIKIPEDIA_ARTICLE_PATH_PREFIX) }
        ?: return null
    val encodedTitle = path.removePrefix(WIKIPEDIA_ARTICLE_PATH_PREFIX).takeIf(String::isNotBlank)
        ?: return null
    // A malformed escape sequence makes decode throw, and runCatching turns that into null.
    val title = runCatching {
        URLDecoder.decode(encodedTitle.replace("+", ""), StandardCharsets.UTF_8.name())
    }.getOrNull()
        ?.replace('_', ' ')
        ?: return null
    // Only the text before the first slash is checked, so Category:Rivers is rejected while a
    // colon that appears after a slash is let through.
    val topLevelTitle = title.substringBefore('/')
    // Titles with a namespace prefix are not articles.
    if (topLevelTitle.contains(':')) {
        return null
    }
    // The decoded title must still pass every subject check, so a title over 160 characters, or
    // one containing a URL, returns null.
    return extractWebImageSubject(title)
}

/**
 * Reduces free text to a lookup subject, or returns null when the text must not be looked up.
 * Whitespace is normalized, then the text must be 2 to 160 characters, with no control or bidi
 * characters and no unsafe or opaque pattern. One leading request phrase is then stripped, and the
 * length and pattern checks repeat on what remains.
 */
fun extractWebImageSubject(raw: String): String? {
    val candidate = raw.trim().replace(WHITESPACE_REGEX, " ")
    // Length is measured after trimming, so "  a " fails with a length of 1.
    if (candidate.length !in 2..MAX_SUBJECT_LENGTH) {
        return null
    }
    if (candidate.any { it < ' ' } || BIDI_CONTROL_REGEX.containsMatchIn(candidate)) {
        return null
    }
    if (UNSAFE_LOOKUP_QUERY_REGEX.containsMatchIn(candidate)) {
        return null
    }
    if (OPAQUE_VALUE_REGEX.containsMatchIn(candidate)) {
        return null
    }
    // Stripping can leave too little to search: "find X" leaves X, with a length of 1, so the
    // result is null.
    val subject = REQUEST_PREFIX_REGEX.replace(candidate, "").trim(*charArrayOf())
    if (subject.length < 2) {
        return null
    }
    if (UNSAFE_LOOKUP_QUERY_REGEX.containsMatchIn(subject) ||
        OPAQUE_VALUE_REGEX.containsMatchIn(subject)
    ) {
        return null
    }
    return subject
}

/**
 * Works like extractWebImageSubject, but only for text that starts with an explicit who, where,
 * biography or sights phrase. Any other text returns null, even when it names a place.
 */
fun extractExplicitPersonOrPlaceWebImageSubject(raw: String): String? {
    val candidate = raw.trim().replace(WHITESPACE_REGEX, " ")
    if (!EXPLICIT_PERSON_OR_PLACE_REQUEST_PREFIX_REGEX.containsMatchIn(candidate)) {
        return null
    }
    return extractWebImageSubject(candidate)
}

/**
 * Returns spelling variants to try on Wikidata, with the original first. The second variant
 * replaces the last character of each qualifying word with an ending chosen by that character's
 * case, and it is dropped when nothing changed. The third drops the last letter of every word, but
 * only for two to four words, each at least four letters or hyphens long. Case-insensitive
 * duplicates are removed, keeping the earlier entry.
 */
fun wikidataSearchCandidates(subject: String): List<String> {
    val original = subject.trim().replace(WHITESPACE_REGEX, " ")
    // A blank subject gives an empty list, so findOneUncached makes no request and returns null.
    if (original.isBlank()) return emptyList()
    val words = original.split(*charArrayOf())

    val conservativeStem = words.joinToString(" ") { word ->
        val stemmable = word.endsWith("", ignoreCase = true) || word.endsWith("ии", ignoreCase = true)
        if (!stemmable) return@joinToString word
        val ending = if (word.last().isUpperCase()) "" else ""
        word.dropLast(1) + ending
    }.takeIf { it != original }

    val hyphenatedSurname = words.takeIf { parts ->
        parts.size in 2..4 && parts.all { part ->
            part.length >= 4 && part.all { it.isLetter() || it == '-' } && part.endsWith("", ignoreCase = true)
        }
    }?.joinToString(" ") { it.dropLast(1) }

    return listOfNotNull(original, conservativeStem, hyphenatedSurname)
        .distinctBy { it.lowercase(Locale.ROOT) }
}

/**
 * Returns only the first search hit, whereas findOneUncached scans all hits for a relevant label.
 */
fun parseWikidataEntity(json: String): WikimediaEntity? =
    parseWikidataEntities(json).firstOrNull()

/**
 * Reads Wikidata search results into entities, dropping non-object entries and entries whose id
 * fails WIKIDATA_ENTITY_ID_REGEX, so only checked ids reach later URLs. Malformed JSON or a
 * missing search array gives an empty list.
 */
internal fun parseWikidataEntities(json: String): List<WikimediaEntity> {
    val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return emptyList()
    val search = root.arrayOrNull("search") ?: return emptyList()
    return search.asSequence().mapNotNull { element ->
        if (!element.isJsonObject) return@mapNotNull null
        val item = element.asJsonObject
        val id = item.stringOrNull("") ?: return@mapNotNull null
        if (!WIKIDATA_ENTITY_ID_REGEX.matches(id)) return@mapNotNull null
        WikimediaEntity(
            id = id,
            description = item.stringOrNull("description")?.take(MAX_DESCRIPTION_LENGTH),
            label = item.stringOrNull("label")?.take(MAX_DESCRIPTION_LENGTH),
        )
    }.toList()
}

/**
 * Returns the first statement whose mainsnak.datavalue.value passes isSafeCommonsFilename.
 * Statements without that path, or with unsafe names, are skipped, and malformed JSON gives null.
 */
fun parseWikidataImageFilename(json: String): String? {
    val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return null
    val claims = root.objectOrNull("claims") ?: return null
    val imageStatements = claims.arrayOrNull("") ?: return null
    return imageStatements.asSequence().mapNotNull { element ->
        if (!element.isJsonObject) return@mapNotNull null
        val statement = element.asJsonObject
        val datavalue = statement.objectOrNull("mainsnak")?.objectOrNull("datavalue") ?: return@mapNotNull null
        datavalue.stringOrNull("value")?.takeIf(::isSafeCommonsFilename)
    }.firstOrNull()
}

/**
 * After normalization, names that are equal, or where one contains the other, match outright.
 * Otherwise words shorter than three characters are ignored. The label then matches when every
 * remaining label word matches some subject word, or when the subject is one word of at least six
 * characters that matches exactly one label word. A null or blank label never matches.
 */
fun isWikidataEntityRelevant(subject: String, label: String?): Boolean {
    val wanted = normalizeEntityName(subject)
    val actual = normalizeEntityName(label.orEmpty())
    if (wanted.isBlank() || actual.isBlank()) return false
    if (wanted == actual || wanted.contains(actual) || actual.contains(wanted)) return true
    val wantedWords = wanted.split(*charArrayOf()).filter { it.length >= 3 }
    val actualWords = actual.split(*charArrayOf()).filter { it.length >= 3 }
    if (wantedWords.isEmpty() || actualWords.isEmpty()) return false
    // Count label tokens that share a long common prefix with any subject token.
    val matched = actualWords.count { actualWord ->
        wantedWords.any { wantedWord -> entityTokensMatch(wantedWord, actualWord) }
    }
    return matched == actualWords.size ||
        (wantedWords.size == 1 && matched == 1 && wantedWords.single().length >= 6)
}

/**
 * Tokens match when they are equal, or when they share a prefix of at least five characters that
 * covers all but at most three characters of the shorter token. For example, moskvoy and moskva
 * share 5, and 5 ≥ 6 − 3, so they match. Stanislav and stanford share only 4, so they do not.
 */
private fun entityTokensMatch(first: String, second: String): Boolean {
    if (first == second) return true
    val commonPrefix = first.zip(second).takeWhile { (a, b) -> a == b }.count()
    return commonPrefix >= 5 && commonPrefix >= minOf(first.length, second.length) - 3
}

/**
 * Lowercases with the root locale, replaces NON_ENTITY_NAME_REGEX matches with spaces, then
 * collapses whitespace and trims.
 */
private fun normalizeEntityName(raw: String): String =
    raw.lowercase(Locale.ROOT)
        .replace(NON_ENTITY_NAME_REGEX, " ")
        .replace(WHITESPACE_REGEX, " ")
        .trim()

/**
 * A null description is treated as empty text before the substring test.
 */
fun isGeographicEntityDescription(description: String?): Boolean {
    val normalized = description?.lowercase(Locale.ROOT).orEmpty()
    return GEOGRAPHIC_DESCRIPTION_MARKERS.any(normalized::contains)
}

/**
 * Uses the same substring test as isGeographicEntityDescription, with PERSON_DESCRIPTION_MARKERS.
 */
fun isPersonEntityDescription(description: String?): Boolean {
    val normalized = description?.lowercase(Locale.ROOT).orEmpty()
    return PERSON_DESCRIPTION_MARKERS.any(normalized::contains)
}

/**
 * Picks the best reusable photo from a Commons query response. Each page needs an allowed Commons
 * page URL, an imageinfo object, a recognized license, an artist when the license needs
 * attribution, an upload-host thumbnail URL, a permitted MIME type, both edges of at least 320 px
 * and no non-photo keyword. The survivors are scored, and the highest score wins, with the
 * earliest page winning a tie.
 */
fun parseCommonsReusableImage(
    json: String,
    preferLandscape: Boolean,
    preferPortrait: Boolean = false,
): WebSearchImage? {
    val root = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull() ?: return null
    val pages = root.objectOrNull("query")?.arrayOrNull("pages") ?: return null
    return pages.asSequence()
        .mapIndexedNotNull { index, element ->
            if (!element.isJsonObject) return@mapIndexedNotNull null
            val page = element.asJsonObject
            val pageUrl = page.stringOrNull("fullurl") ?: return@mapIndexedNotNull null
            if (!isAllowedCommonsPageUrl(pageUrl)) return@mapIndexedNotNull null
            val imageInfo = page.arrayOrNull("imageinfo")?.firstOrNull()
                ?.takeIf(JsonElement::isJsonObject)
                ?.asJsonObject
                ?: return@mapIndexedNotNull null

            val license = imageInfo.metadataValue("LicenseShortName")
                ?.let(::reusableLicense)
                ?: return@mapIndexedNotNull null
            val attribution = if (license.requiresAttribution) {
                // Licenses that require attribution are skipped when the artist is unknown.
                imageInfo.metadataValue("Artist")?.let(::cleanCommonsArtist)
                    ?: return@mapIndexedNotNull null
            } else {
                null
            }

            // Only the thumbnail URL is returned, and it must be an https link on
            // upload.wikimedia.org.
            val url = imageInfo.stringOrNull("thumburl")
                ?.takeIf(::isAllowedWikimediaImageUrl)
                ?: return@mapIndexedNotNull null
            // Thumbnail values take precedence so that the MIME type and size describe the
            // returned thumburl image. The original's values fill in when a thumbnail value is
            // missing or not positive.
            val mimeType = imageInfo.stringOrNull("thumbmime") ?: imageInfo.stringOrNull("mime")
            if (mimeType !in SAFE_IMAGE_MIME_TYPES) return@mapIndexedNotNull null
            val width = imageInfo.positiveIntOrNull("thumbwidth") ?: imageInfo.positiveIntOrNull("width")
                ?: return@mapIndexedNotNull null
            val height = imageInfo.positiveIntOrNull("thumbheight") ?: imageInfo.positiveIntOrNull("height")
                ?: return@mapIndexedNotNull null
            if (width < MIN_IMAGE_EDGE_PX || height < MIN_IMAGE_EDGE_PX) return@mapIndexedNotNull null
            // Multiplying as Long keeps a product such as 50,000 × 50,000 from overflowing Int.
            val pixels = width.toLong() * height.toLong()
            if (pixels <= 0L || pixels > MAX_IMAGE_PIXELS) return@mapIndexedNotNull null
            val title = page.stringOrNull("title").orEmpty()
            val description = imageInfo.metadataValue("ImageDescription")
            if (isLikelyNonPhoto(title, description.orEmpty())) return@mapIndexedNotNull null
            // When the description is missing or blank after cleaning, the text falls back to the
            // file title without its prefix and extension; with neither, the page is dropped.
            val text = cleanCommonsDescription(description) ?: cleanCommonsTitle(title)
                ?: return@mapIndexedNotNull null
            val score = commonsImageScore(
                index = index,
                title = title,
                description = description.orEmpty(),
                width = width,
                height = height,
                preferLandscape = preferLandscape,
                preferPortrait = preferPortrait,
            )
            // aspectRatio is width over height, so 1280 × 853 gives about 1.50.
            score to WebSearchImage(
                imageUrl = url,
                sourcePageUrl = pageUrl,
                contentDescription = text,
                license = license.displayName,
                aspectRatio = width.toFloat() / height.toFloat(),
                attribution = attribution,
            )
        }
        .maxByOrNull { it.first }
        ?.second
}

/**
 * Asks Wikidata for at most three item matches, with labels and descriptions in the chosen
 * language.
 */
internal fun wikidataSearchUrl(subject: String, language: String): HttpUrl =
    WIKIDATA_API_URL.toHttpUrl().newBuilder()
        .addQueryParameter("action", "wbsearchentities")
        .addQueryParameter("search", subject)
        .addQueryParameter("language", language)
        .addQueryParameter("uselang", language)
        .addQueryParameter("type", "item")
        .addQueryParameter("limit", "3")
        .addQueryParameter("format", "json")
        .addQueryParameter("formatversion", "2")
        .build()

/**
 * Requests claims for an id that has already passed WIKIDATA_ENTITY_ID_REGEX;
 * parseWikidataImageFilename reads the reply.
 */
internal fun wikidataImageClaimUrl(entityId: String): HttpUrl =
    WIKIDATA_API_URL.toHttpUrl().newBuilder()
        .addQueryParameter("action", "wbgetclaims")
        .addQueryParameter("entity", entityId)
        .addQueryParameter("property", "")
        .addQueryParameter("format", "json")
        .addQueryParameter("formatversion", "2")
        .build()

/**
 * Looks up one file by title and adds the File: prefix here, which is why filenames with colons
 * are rejected earlier. The metadata filter limits extmetadata to the three fields read later, and
 * formatversion 2 returns pages as an array, as the parser expects.
 */
internal fun commonsImageInfoUrl(filename: String, language: String): HttpUrl =
    COMMONS_API_URL.toHttpUrl().newBuilder()
        .addQueryParameter("action", "query")
        .addQueryParameter("format", "json")
        .addQueryParameter("formatversion", "2")
        .addQueryParameter("titles", "File:$filename")
        .addQueryParameter("prop", "info|imageinfo")
        .addQueryParameter("inprop", "url")
        .addQueryParameter("iiprop", "url|size|mime|extmetadata")
        .addQueryParameter("", "1280")
        .addQueryParameter("iiextmetadatafilter", "LicenseShortName|ImageDescription|Artist")
        .addQueryParameter("uselang", language)
        .build()

internal fun commonsSearchUrl(entityId: String, language: String, modifier: String?): HttpUrl {
    // Do not pass the user's subject upstream: search by the entity's P180 ("depicts") statement.
    val prefix = modifier?.let { "$it " }.orEmpty()
    // With the modifier portrait and the entity Q5, the search text is portrait
    // haswbstatement:P180=Q5 filetype:bitmap. Namespace 6 restricts hits to file pages.
    val search = "${prefix}haswbstatement:P180=$entityId filetype:bitmap"
    return COMMONS_API_URL.toHttpUrl().newBuilder()
        .addQueryParameter("action", "query")
        .addQueryParameter("format", "json")
        .addQueryParameter("formatversion", "2")
        .addQueryParameter("generator", "search")
        .addQueryParameter("gsrsearch", search)
        .addQueryParameter("gsrnamespace", "6")
        // A few extra candidates let local scoring pick the best image.
        .addQueryParameter("gsrlimit", "8")
        .addQueryParameter("prop", "info|imageinfo")
        .addQueryParameter("inprop", "url")
        .addQueryParameter("iiprop", "url|size|mime|extmetadata")
        .addQueryParameter("", "1280")
        .addQueryParameter("iiextmetadatafilter", "LicenseShortName|ImageDescription|Artist")
        .addQueryParameter("uselang", language)
        .build()
}

/**
 * Starts at 1,000 minus 10 for each position in the API order, then adds 140 for the preferred
 * orientation and 180 for each marker group found. Example: the third result (index 2), 1280 ×
 * 853, landscape preferred, title containing mountain scores 1,000 − 20 + 140 + 180 = 1,300. With
 * at most eight hits, the position penalty is at most 70, so any single bonus outweighs order.
 */
private fun commonsImageScore(
    index: Int,
    title: String,
    description: String,
    width: Int,
    height: Int,
    preferLandscape: Boolean,
    preferPortrait: Boolean,
): Int {
    val text = "$title $description".lowercase(Locale.ROOT)
    var score = 1_000 - index * 10
    // Landscape needs a width of at least 1.2 times the height: 1200 × 1000 qualifies, but 1100 ×
    // 1000 does not.
    if (preferLandscape && width >= height * 1.2f) {
        score += 140
    }
    // Square images count as portrait here.
    if (preferPortrait && height >= width) score += 140
    if (SCENIC_MARKERS.any(text::contains)) {
        score += 180
    }
    if (preferPortrait && PORTRAIT_MARKERS.any(text::contains)) score += 180
    return score
}

/**
 * The title and description are joined with a space, so a keyword in either counts. The \b
 * boundaries make map match "locator map" but not "mapping".
 */
private fun isLikelyNonPhoto(title: String, description: String): Boolean =
    NON_PHOTO_REGEX.containsMatchIn("$title $description".lowercase(Locale.ROOT))

/**
 * Tags become spaces, a few entities are decoded, whitespace is collapsed and the result is cut to
 * 220 characters. Blank output becomes null, so the title is used instead.
 */
private fun cleanCommonsDescription(raw: String?): String? {
    if (raw == null) {
        return null
    }
    val text = raw
        .replace(HTML_TAG_REGEX, " ")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("", "&")
        .replace("", " ")
        .replace(WHITESPACE_REGEX, " ")
        .trim()
        .take(MAX_DESCRIPTION_LENGTH)
    return text.takeIf(String::isNotBlank)
}

/**
 * Drops the File: prefix and the extension after the last dot, keeping a name without a dot whole;
 * File:Old_town_square.jpg becomes Old town square.
 */
private fun cleanCommonsTitle(raw: String): String? {
    val text = raw.removePrefix("File:")
        .substringBeforeLast('.', raw.removePrefix("File:"))
        .replace('_', ' ')
        .replace(WHITESPACE_REGEX, " ")
        .trim()
        .take(MAX_DESCRIPTION_LENGTH)
    return text.takeIf(String::isNotBlank)
}

/**
 * Cleans like cleanCommonsDescription, but caps the text at 120 characters and rejects results
 * that still hold control or bidi characters. A null result makes the caller drop an image whose
 * license needs attribution.
 */
private fun cleanCommonsArtist(raw: String?): String? {
    if (raw == null) {
        return null
    }
    val text = raw
        .replace(HTML_TAG_REGEX, " ")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("", "&")
        .replace("", " ")
        .replace(WHITESPACE_REGEX, " ")
        .trim()
        .take(MAX_ATTRIBUTION_LENGTH)
    return text.takeIf(String::isNotBlank)?.takeUnless {
        it.any { char -> char < ' ' } || BIDI_CONTROL_REGEX.containsMatchIn(it)
    }
}

/**
 * Maps a LicenseShortName to a display name and an attribution rule after trimming and
 * upper-casing. Public-domain forms such as PUBLIC DOMAIN need no attribution. A key matching
 * CREATIVE_COMMONS_LICENSE_REGEX is shown upper-cased and needs attribution. Any other license
 * returns null, and its image is skipped.
 */
private fun reusableLicense(raw: String): ReusableLicense? {
    val key = raw.trim().uppercase(Locale.ROOT).replace(LICENSE_WHITESPACE_REGEX, " ")
    if (key.replace(" ", "") in setOf("", "", "")) {
        return ReusableLicense("", requiresAttribution = false)
    }
    if (key == "PUBLIC DOMAIN" || key == "" || key.startsWith("")) {
        return ReusableLicense("Public domain", requiresAttribution = false)
    }
    return if (CREATIVE_COMMONS_LICENSE_REGEX.matches(key)) {
        ReusableLicense(key, requiresAttribution = true)
    } else {
        null
    }
}

/**
 * Requires 5 to 240 characters, no surrounding whitespace, no control or bidi characters, no
 * colon, slash or backslash, and an allowed extension compared in lower case. So Photo.JPG passes,
 * while File:Photo.jpg and a/b.jpg fail.
 */
private fun isSafeCommonsFilename(raw: String): Boolean {
    if (raw.length !in 5..MAX_COMMONS_FILENAME_LENGTH || raw != raw.trim()) return false
    if (raw.any { it < ' ' } || BIDI_CONTROL_REGEX.containsMatchIn(raw)) return false
    // Commons namespace prefixes and directories must not be accepted from embedded content.
    if (raw.any { it == ':' || it == '/' || it == '\\' }) return false
    val extension = raw.substringAfterLast('.', missingDelimiterValue = "")
    return extension.lowercase(Locale.ROOT) in SAFE_COMMONS_FILE_EXTENSIONS
}

/**
 * Exact host upload.wikimedia.org over https, on the default port or 443.
 */
fun isAllowedWikimediaImageUrl(raw: String): Boolean =
    isAllowedHttpsUrl(raw, "upload.wikimedia.org")

/**
 * Compares image locators without resolving or reading either one.
 */
fun isWebSearchImageEcho(webSearchImage: WebSearchImage?, candidateUrl: String?): Boolean {
    // A null or blank value on either side means no match, and identical trimmed text means a
    // match.
    val webImageUrl = webSearchImage?.imageUrl?.trim() ?: return false
    if (webImageUrl.isEmpty()) return false
    val searchedUrl = candidateUrl?.trim() ?: return false
    if (searchedUrl.isEmpty()) return false
    if (webImageUrl == searchedUrl) return true
    // If either side is not an allowed upload URL, only the host, a port other than 443 and the
    // normalized path are compared.
    if (!isAllowedWikimediaImageUrl(webImageUrl) || !isAllowedWikimediaImageUrl(searchedUrl)) {
        return comparableImageUrl(webImageUrl) == comparableImageUrl(searchedUrl)
    }
    // The Commons comparison applies only when both paths reduce to an original-file path;
    // otherwise the plain comparison decides.
    val webCommonsPath = canonicalWikimediaCommonsPath(webImageUrl)
    val searchedCommonsPath = canonicalWikimediaCommonsPath(searchedUrl)
    if (webCommonsPath != null && searchedCommonsPath != null) {
        return webCommonsPath == searchedCommonsPath
    }
    return comparableImageUrl(webImageUrl) == comparableImageUrl(searchedUrl)
}

/**
 * Reduces Commons original and thumbnail paths to the path of the original file.
 */
private fun canonicalWikimediaCommonsPath(raw: String): String? {
    val path = runCatching { URI(raw).normalize().rawPath }.getOrNull() ?: return null
    val originalParts = when {
        // The thumbnail prefix is tested first because it also begins with the plain Commons
        // prefix. A thumbnail path needs at least four parts with the first three non-empty, and
        // only those three are kept.
        path.startsWith(WIKIMEDIA_COMMONS_THUMB_PREFIX) -> {
            path.removePrefix(WIKIMEDIA_COMMONS_THUMB_PREFIX)
                .split(*charArrayOf())
                .takeIf { it.size >= 4 && it.take(3).all(String::isNotEmpty) }
                ?.take(3)
        }
        // An original path must have exactly three non-empty parts.
        path.startsWith(WIKIMEDIA_COMMONS_PREFIX) -> {
            path.removePrefix(WIKIMEDIA_COMMONS_PREFIX)
                .split(*charArrayOf())
                .takeIf { it.size == 3 && it.all(String::isNotEmpty) }
        }
        else -> null
    } ?: return null
    return WIKIMEDIA_COMMONS_PREFIX + originalParts.joinToString("/")
}

/**
 * A conservative local identity for already-canonical remote locators.
 *
 * RFC 3986 path normalization removes dot-segments without byte decoding, which avoids treating
 * percent-encoded and decoded locators as the same opaque object. Query values are not parsed.
 */
private fun comparableImageUrl(raw: String): String? {
    // The key is the lowercased host, the port unless it is absent or 443, and the normalized raw
    // path, or / when the path is empty. Scheme, user info, query and fragment are left out. For
    // example, host UPLOAD.wikimedia.org, port 443 and path /a/./b.png?x=1 give
    // upload.wikimedia.org/a/b.png.
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    val host = uri.host?.lowercase(Locale.ROOT) ?: return null
    val port = uri.port.takeUnless { it == -1 || it == 443 }
    val path = uri.normalize().rawPath?.trimEnd(*charArrayOf())?.takeIf(String::isNotEmpty) ?: "/"
    return buildString {
        append(host)
        port?.let { append(':').append(it) }
        append(path)
    }
}

/**
 * Exact host commons.wikimedia.org over https, on the default port or 443.
 */
fun isAllowedCommonsPageUrl(raw: String): Boolean =
    isAllowedHttpsUrl(raw, "commons.wikimedia.org")

fun isTrustedWebImageSourceUrl(raw: String): Boolean {
    if (raw.length !in 1..MAX_URL_LENGTH) return false
    if (raw.any { it < ' ' }) return false
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true) || uri.rawUserInfo != null ||
        (uri.port != -1 && uri.port != 443)
    ) {
        return false
    }
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    return host == "wikipedia.org" || host.endsWith(".wikipedia.org") ||
        host == "www.wikidata.org" || host == "commons.wikimedia.org"
}

/**
 * A missing scheme or host compares unequal, so relative or opaque URIs fail.
 */
private fun isAllowedHttpsUrl(raw: String, allowedHost: String): Boolean {
    if (raw.length !in 1..MAX_URL_LENGTH) {
        return false
    }
    if (raw.any { it < ' ' }) {
        return false
    }
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    return uri.scheme.equals("https", ignoreCase = true) &&
        uri.rawUserInfo == null &&
        uri.host.equals(allowedHost, ignoreCase = true) &&
        (uri.port == -1 || uri.port == 443)
}

/**
 * A missing value, JSON null, a value whose asString throws and a blank string all become null;
 * other values are trimmed.
 */
private fun JsonObject.stringOrNull(name: String): String? =
    runCatching { get(name)?.takeUnless(JsonElement::isJsonNull)?.asString }
        .getOrNull()
        ?.trim()
        ?.takeIf(String::isNotBlank)

/**
 * Zero, negative and unreadable values become null, which drops the page or lets the original size
 * fill in.
 */
private fun JsonObject.positiveIntOrNull(name: String): Int? =
    runCatching { get(name)?.takeUnless(JsonElement::isJsonNull)?.asInt }
        .getOrNull()
        ?.takeIf { it > 0 }

/**
 * Reads extmetadata.<name>.value, the shape Commons returns for the fields named in
 * iiextmetadatafilter.
 */
private fun JsonObject.metadataValue(name: String): String? =
    objectOrNull("extmetadata")?.objectOrNull(name)?.stringOrNull("value")

/**
 * A value of the wrong JSON type yields null instead of throwing.
 */
private fun JsonObject.arrayOrNull(name: String): JsonArray? =
    get(name)?.takeIf(JsonElement::isJsonArray)?.asJsonArray

private fun JsonObject.objectOrNull(name: String): JsonObject? =
    get(name)?.takeIf(JsonElement::isJsonObject)?.asJsonObject
