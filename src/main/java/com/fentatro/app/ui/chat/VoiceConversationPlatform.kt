/*
 * Provides the pure helper logic behind a spoken chat mode: sizing and measuring microphone audio
 * for voice activity, mapping recognition and speech-synthesis errors to retry or fallback
 * decisions, and turning assistant replies into short plain-text pieces for speaking. Spoken
 * output flows through prepareVoiceSpeechChunks into sanitizeVoiceSpeechText, which removes markup
 * and emoji, and then into chunkVoiceSpeechText, which uses preferredSpeechSplit to pick cut
 * points. Each utterance is tagged with an id built by utteranceId that encodes token, chunk
 * index, last index and attempt; parseUtteranceId reads it back so callbacks can be checked
 * against the active token. Retries of a partly spoken chunk use voiceSpeechRetrySlice and
 * advanceVoiceSpeechResumeOffset to resume from the furthest reported position. All functions read
 * only their arguments and immutable top-level constants.
 */
package com.fentatro.app.ui.chat

import android.speech.tts.TextToSpeech
import kotlin.math.max
import kotlin.math.sqrt

/**
 * First of five colon-separated fields in an utterance id; parseUtteranceId rejects any id whose
 * first field differs, so the prefix itself must not contain a colon.
 */
private const val VOICE_UTTERANCE_PREFIX = "fentatro-voice"

/**
 * Default window for voiceActivityPreRollSamples; at 16000 Hz this gives 16000 * 800 / 1000 =
 * 12800 samples.
 */
internal const val VOICE_ACTIVITY_PRE_ROLL_MILLIS = 800L

private const val VOICE_ACTIVITY_SETTLING_NOISE_RISE_CAP = 0.004f
/**
 * Limit in characters used by prepareVoiceSpeechChunks unless the caller passes another.
 */
private const val DEFAULT_VOICE_SPEECH_CHUNK_LENGTH = 360
private const val LOCAL_FALLBACK_RETRY_DELAY_MILLIS = 120L
/**
 * voiceSpeechFailureRecovery returns Retry while completedRetries is 0 or 1; at 2 it moves on to
 * local fallback or failure.
 */
private const val MAX_TRANSIENT_SPEECH_RETRIES = 2
private const val DEFAULT_VOICE_LOCALE = "ru-RU"

/**
 * preferredSpeechSplit cuts after one of these only when the next character is whitespace or the
 * text ends, so "3.14" is never split at its dot.
 */
private val SENTENCE_ENDINGS = setOf('.', '!', '?', '…', ';', ':')
/**
 * The lazy quantifier keeps two separate fenced blocks from swallowing the prose between them, and
 * [\s\S] matches newlines without a DOTALL flag.
 */
private val FENCED_CODE_REGEX = Regex("```[\\s\\S]*?```|~~~[\\s\\S]*?~~~")
/**
 * Group 1 holds the alt text, which replaces the whole image so it can still be spoken.
 */
private val MARKDOWN_IMAGE_REGEX = Regex("!\\[([^]]*)]\\([^)]*\\)")
private val MARKDOWN_LINK_REGEX = Regex("\\[([^]]+)]\\([^)]*\\)")
private val HTML_TAG_REGEX = Regex("<[^>]+>")
/**
 * The match runs to the next whitespace, so punctuation directly after a URL is removed along with
 * it.
 */
private val BARE_URL_REGEX = Regex("(?i)\\b(?:https?://|www\\.)\\S+")
/**
 * Matches bracketed number lists such as "[1]" or "[2, 3]".
 */
private val NUMERIC_CITATION_REGEX = Regex("\\[(?:\\d+[ ,;]*)+]")
/**
 * Multiline mode lets ^ match at each line start, removing heading hashes, quote markers, bullets
 * and "1." or "1)" list markers that have up to three leading spaces.
 */
private val MARKDOWN_LINE_PREFIX_REGEX = Regex(
    "(?m)^\\s{0,3}(?:#{1,6}\\s+|>\\s*|[-+*]\\s+|\\d+[.)]\\s+)",
)
/**
 * These characters are removed wherever they occur, including inside words, so "snake_case"
 * becomes "snakecase".
 */
private val INLINE_MARKDOWN_REGEX = Regex("[*_`~|]")
private val WHITESPACE_REGEX = Regex("\\s+")
/**
 * Punctuation tidy-ups run after removals: "word , next" becomes "word, next", ",;" collapses to
 * ",", ", ." becomes ".", and separators at the very start are dropped.
 */
private val SPACE_BEFORE_SPEECH_PUNCTUATION_REGEX = Regex("\\s+([,.;:!?…])")
private val REPEATED_SPEECH_SEPARATOR_REGEX = Regex("([,;:])(?:\\s*[,;:])+")
private val SEPARATOR_BEFORE_SENTENCE_END_REGEX = Regex("([,;:])\\s*([.!?…])")
private val LEADING_SPEECH_SEPARATOR_REGEX = Regex("^[,;:]+\\s*")
private const val COMBINING_ENCLOSING_KEYCAP = 0x20E3
private const val TEXT_VARIATION_SELECTOR = 0xFE0E
private const val EMOJI_VARIATION_SELECTOR = 0xFE0F
private const val EMOJI_TAG_START = 0xE0020
private const val EMOJI_TAG_END = 0xE007F
private const val ZERO_WIDTH_JOINER = 0x200D
/**
 * These symbols are dropped only when followed by EMOJI_VARIATION_SELECTOR; otherwise they stay as
 * ordinary text.
 */
private val TEXT_DEFAULT_EMOJI_CANDIDATES = setOf(0x00A9, 0x00AE, 0x2122)

/**
 * Multiplies in Long so large rates or durations cannot overflow Int, then caps the result at
 * Int.MAX_VALUE; integer division truncates, so 44100 Hz for 10 ms gives 441.
 */
internal fun voiceActivityPreRollSamples(
    sampleRateHz: Int,
    durationMillis: Long = VOICE_ACTIVITY_PRE_ROLL_MILLIS,
): Int {
    if (sampleRateHz <= 0 || durationMillis <= 0L) return 0
    return (sampleRateHz.toLong() * durationMillis / 1_000L)
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toInt()
}

/**
 * Computes RMS over the first count samples, each scaled by Short.MAX_VALUE; count is clamped to
 * the array size, and a count of zero or less returns 0. The final clamp is needed because -32768
 * / 32767 is slightly below -1, so a buffer full of Short.MIN_VALUE would otherwise give a value
 * just over 1.
 */
internal fun voiceActivityRms(
    samples: ShortArray,
    count: Int,
): Float {
    val safeCount = count.coerceIn(0, samples.size)
    if (safeCount == 0) return 0f
    var sum = 0.0
    repeat(safeCount) { index ->
        val normalized = samples[index].toDouble() / Short.MAX_VALUE.toDouble()
        sum += normalized * normalized
    }
    return sqrt(sum / safeCount.toDouble()).toFloat().coerceIn(0f, 1f)
}

/**
 * The when has no else branch, so the compiler requires a policy for every error value;
 * recoverable policies carry a positive retry delay, while non-recoverable ones use 0.
 */
internal fun voiceRecognitionErrorPolicy(
    error: VoiceRecognitionError,
): VoiceRecognitionErrorPolicy = when (error) {
    VoiceRecognitionError.NoSpeech,
    VoiceRecognitionError.NoMatch,
    -> VoiceRecognitionErrorPolicy(
        recoverable = true,
        retryDelayMillis = 350L,
        userMessage = "Не расслышал. Попробуйте ещё раз.",
    )

    VoiceRecognitionError.Network,
    VoiceRecognitionError.Server,
    -> VoiceRecognitionErrorPolicy(
        recoverable = true,
        retryDelayMillis = 1_200L,
        userMessage = "Не удалось распознать речь. Проверьте соединение.",
    )

    VoiceRecognitionError.Audio,
    VoiceRecognitionError.Busy,
    VoiceRecognitionError.Client,
    -> VoiceRecognitionErrorPolicy(
        recoverable = true,
        retryDelayMillis = 700L,
        userMessage = "Микрофон временно недоступен.",
    )

    // Rate limiting gets the longest wait, 2000 ms, compared with 350 ms for silence or no match.
    VoiceRecognitionError.TooManyRequests -> VoiceRecognitionErrorPolicy(
        recoverable = true,
        retryDelayMillis = 2_000L,
        userMessage = "Слишком много попыток. Подождите немного.",
    )

    VoiceRecognitionError.PermissionDenied -> VoiceRecognitionErrorPolicy(
        recoverable = false,
        retryDelayMillis = 0L,
        userMessage = "Разрешите доступ к микрофону в настройках Android.",
    )

    VoiceRecognitionError.OnDeviceUnavailable -> VoiceRecognitionErrorPolicy(
        recoverable = false,
        retryDelayMillis = 0L,
        userMessage = "Голосовой режим недоступен в приватном режиме.",
    )

    VoiceRecognitionError.LanguageUnsupported,
    VoiceRecognitionError.LanguageUnavailable,
    -> VoiceRecognitionErrorPolicy(
        recoverable = false,
        retryDelayMillis = 0L,
        userMessage = "Русское распознавание речи недоступно на устройстве.",
    )

    VoiceRecognitionError.ServiceUnavailable,
    VoiceRecognitionError.Unknown,
    -> VoiceRecognitionErrorPolicy(
        recoverable = false,
        retryDelayMillis = 0L,
        userMessage = "Распознавание речи сейчас недоступно.",
    )
}

/**
 * A callback is accepted only if the session is open and its token equals both the active and the
 * latest token; for example, active 5, latest 6 and callback 5 is rejected as stale.
 */
internal fun shouldAcceptVoicePlatformCallback(
    activeToken: Long?,
    callbackToken: Long,
    latestToken: Long,
    closed: Boolean,
): Boolean = !closed &&
    activeToken != null &&
    activeToken == callbackToken &&
    latestToken == callbackToken

/**
 * The fields are joined in the order that parseUtteranceId reads them back.
 */
internal fun utteranceId(
    token: Long,
    index: Int,
    lastIndex: Int,
    attempt: Int,
): String =
    "$VOICE_UTTERANCE_PREFIX:$token:$index:$lastIndex:$attempt"

/**
 * Any `?: return null` inside the constructor arguments exits the whole function; for example,
 * "fentatro-voice:7:0:2:1" parses to token 7, index 0, lastIndex 2, attempt 1, while a fourth or
 * sixth field gives null.
 */
internal fun parseUtteranceId(value: String?): VoiceUtteranceId? {
    val parts = value?.split(':') ?: return null
    if (parts.size != 5 || parts[0] != VOICE_UTTERANCE_PREFIX) return null
    return VoiceUtteranceId(
        token = parts[1].toLongOrNull() ?: return null,
        index = parts[2].toIntOrNull() ?: return null,
        lastIndex = parts[3].toIntOrNull() ?: return null,
        attempt = parts[4].toIntOrNull() ?: return null,
    )
}

/**
 * Unknown codes fall into SynthesisFailed, which isTransientVoiceSpeechError treats as permanent,
 * so they fail without retry.
 */
internal fun mapVoiceSpeechSynthesisError(errorCode: Int): VoiceSpeechError = when (errorCode) {
    TextToSpeech.ERROR_NETWORK -> VoiceSpeechError.Network
    TextToSpeech.ERROR_NETWORK_TIMEOUT -> VoiceSpeechError.NetworkTimeout
    TextToSpeech.ERROR_SERVICE -> VoiceSpeechError.ServiceUnavailable
    TextToSpeech.ERROR_SYNTHESIS -> VoiceSpeechError.SynthesisFailed
    else -> VoiceSpeechError.SynthesisFailed
}

internal fun isTransientVoiceSpeechError(error: VoiceSpeechError): Boolean = when (error) {
    VoiceSpeechError.Network,
    VoiceSpeechError.NetworkTimeout,
    VoiceSpeechError.ServiceUnavailable,
    -> true

    else -> false
}

/**
 * Checks run in order. A non-transient error fails at once; a transient one retries until two
 * retries are done, then falls back to local speech. For example, Network with 2 retries and
 * neither flag set gives LocalFallback, but the same call with usingLocalFallback true gives Fail.
 */
internal fun voiceSpeechFailureRecovery(
    error: VoiceSpeechError,
    completedRetries: Int,
    requireOnDevice: Boolean,
    usingLocalFallback: Boolean,
): VoiceSpeechFailureRecovery {
    if (!isTransientVoiceSpeechError(error)) return VoiceSpeechFailureRecovery.Fail
    if (completedRetries < MAX_TRANSIENT_SPEECH_RETRIES) return VoiceSpeechFailureRecovery.Retry
    if (requireOnDevice || usingLocalFallback) return VoiceSpeechFailureRecovery.Fail
    return VoiceSpeechFailureRecovery.LocalFallback
}

/**
 * Two null voice names count as equal, so the sticky fallback is reused when neither a sticky nor
 * a requested voice is named.
 */
internal fun shouldUseStickyLocalVoiceFallback(
    stickyEnabled: Boolean,
    stickyPreferredVoiceName: String?,
    requestedPreferredVoiceName: String?,
    requireOnDevice: Boolean,
): Boolean = stickyEnabled &&
    !requireOnDevice &&
    stickyPreferredVoiceName == requestedPreferredVoiceName

/**
 * Clamps the offset and steps back one when it lands between a high and low surrogate, so a pair
 * is never cut. It then skips whitespace and returns null when nothing is left. For example, in
 * "Привет мир" an offset of 6 skips the space and yields "мир" at absoluteOffset 7.
 */
internal fun voiceSpeechRetrySlice(
    chunk: String,
    resumeOffset: Int,
): VoiceSpeechRetrySlice? {
    var offset = resumeOffset.coerceIn(0, chunk.length)
    if (
        offset in 1 until chunk.length &&
        chunk[offset].isLowSurrogate() &&
        chunk[offset - 1].isHighSurrogate()
    ) {
        offset -= 1
    }
    while (offset < chunk.length && chunk[offset].isWhitespace()) offset += 1
    return if (offset >= chunk.length) null else VoiceSpeechRetrySlice(
        text = chunk.substring(offset),
        absoluteOffset = offset,
    )
}

/**
 * rangeStart is relative to the attempt's text, so adding attemptBaseOffset makes it absolute. The
 * Long sum cannot overflow, and max means the offset never moves backward. For example, current
 * 10, base 7, start 5 and length 20 give 12; with length 11 the result is 11.
 */
internal fun advanceVoiceSpeechResumeOffset(
    currentOffset: Int,
    attemptBaseOffset: Int,
    rangeStart: Int,
    chunkLength: Int,
): Int {
    val safeChunkLength = chunkLength.coerceAtLeast(0)
    return max(
        currentOffset.coerceIn(0, safeChunkLength),
        (
            attemptBaseOffset.toLong() + rangeStart.coerceAtLeast(0)
            ).coerceIn(0L, safeChunkLength.toLong()).toInt(),
    )
}

/**
 * Converts assistant output into plain-text chunks for speech synthesis.
 */
internal fun prepareVoiceSpeechChunks(
    rawText: String,
    maxChunkLength: Int = DEFAULT_VOICE_SPEECH_CHUNK_LENGTH,
): List<String> = chunkVoiceSpeechText(sanitizeVoiceSpeechText(rawText), maxChunkLength)

/**
 * Step order is load-bearing. Fenced code goes before inline markers are stripped, images before
 * links so the '!' does not survive, and links before bare URLs so link text is kept. Tags are
 * stripped before entities are decoded, so a decoded "&lt;" is never removed as a tag.
 */
internal fun sanitizeVoiceSpeechText(rawText: String): String {
    // "\r\n" is replaced before a lone '\r'; the reverse order would turn each CRLF into two line
    // breaks.
    val normalized = rawText
        .replace("\r\n", "\n")
        .replace('\r', '\n')
    // Removed spans become a space rather than nothing, so words on either side do not merge.
    var value = normalized.replace(FENCED_CODE_REGEX, " ")
    value = value.replace(MARKDOWN_IMAGE_REGEX) { it.groupValues[1] }
    value = value.replace(MARKDOWN_LINK_REGEX) { it.groupValues[1] }
    value = value.replace(HTML_TAG_REGEX, " ")
    value = value.replace(BARE_URL_REGEX, " ")
    value = value.replace(NUMERIC_CITATION_REGEX, " ")
    value = value.replace(MARKDOWN_LINE_PREFIX_REGEX, "")
    value = value.replace(INLINE_MARKDOWN_REGEX, "")
        .replace("&nbsp;", " ", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
    // An emoji becomes a single word gap instead of vanishing, so "ok👍yes" is spoken as "ok yes".
    value = value.removeEmojiForSpeech()
    // Collapses the gaps left by earlier removals before the punctuation passes; for example,
    // "Готово 👍 ." becomes "Готово ." and then "Готово.".
    value = WHITESPACE_REGEX.replace(value, " ")
        .trim()
        .replace(SPACE_BEFORE_SPEECH_PUNCTUATION_REGEX, "$1")
        .replace(REPEATED_SPEECH_SEPARATOR_REGEX, "$1")
        .replace(SEPARATOR_BEFORE_SENTENCE_END_REGEX, "$2")
        .replace(LEADING_SPEECH_SEPARATOR_REGEX, "")
    return WHITESPACE_REGEX.replace(value, " ").trim()
}

/**
 * Walks the text by code point and drops keycap sequences, listed emoji, selected text-default
 * symbols and joining or selector marks. Each dropped code point adds at most one space, so a
 * multi-part emoji joined by ZERO_WIDTH_JOINER leaves just one gap.
 */
private fun String.removeEmojiForSpeech(): String {
    if (isEmpty()) return this
    val out = StringBuilder(length)

    // Adds no space at the start of the output or after existing whitespace, so a run of removed
    // code points yields a single separator.
    fun appendWordBoundary() {
        if (out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
    }

    var index = 0
    while (index < length) {
        val point = Character.codePointAt(this, index)
        val afterPoint = index + Character.charCount(point)
        // Checked first so a digit followed by a keycap mark is removed whole; the digit alone is
        // not an emoji code point and would otherwise be kept.
        val keycapEnd = keycapSequenceEnd(this, point, afterPoint)
        if (keycapEnd != null) {
            appendWordBoundary()
            index = keycapEnd
            continue
        }
        if (
            isEmojiCodePoint(point) ||
            hasEmojiPresentationSelector(this, point, afterPoint) ||
            isEmojiSequenceControl(point)
        ) {
            appendWordBoundary()
            index = afterPoint
            continue
        }
        // appendCodePoint writes both halves of a supplementary character, keeping surrogate pairs
        // intact.
        out.appendCodePoint(point)
        index = afterPoint
    }
    return out.toString()
}

/**
 * Only the symbol is dropped here; the variation selector after it is dropped on the next pass by
 * isEmojiSequenceControl.
 */
private fun hasEmojiPresentationSelector(
    source: String,
    point: Int,
    afterPoint: Int,
): Boolean = point in TEXT_DEFAULT_EMOJI_CANDIDATES &&
    afterPoint < source.length &&
    Character.codePointAt(source, afterPoint) == EMOJI_VARIATION_SELECTOR

private fun isEmojiSequenceControl(point: Int): Boolean = point == ZERO_WIDTH_JOINER ||
    point == TEXT_VARIATION_SELECTOR ||
    point == EMOJI_VARIATION_SELECTOR ||
    point == COMBINING_ENCLOSING_KEYCAP ||
    point in EMOJI_TAG_START..EMOJI_TAG_END

// Returns the index after a keycap sequence (#, * or a digit, optional variation selector, keycap mark), or null.
private fun keycapSequenceEnd(
    source: String,
    point: Int,
    afterPoint: Int,
): Int? {
    // The variation selector is optional, but the keycap mark is required; a digit followed only
    // by a selector returns null, and the selector is then dropped separately.
    if (point != '#'.code && point != '*'.code && point !in '0'.code..'9'.code) return null
    var end = afterPoint
    if (end < source.length) {
        when (Character.codePointAt(source, end)) {
            TEXT_VARIATION_SELECTOR,
            EMOJI_VARIATION_SELECTOR,
            -> end += Character.charCount(Character.codePointAt(source, end))
        }
    }
    if (
        end < source.length &&
        Character.codePointAt(source, end) == COMBINING_ENCLOSING_KEYCAP
    ) end += Character.charCount(COMBINING_ENCLOSING_KEYCAP)
    else return null
    return end
}

/**
 * Each listed single code point is dropped by removeEmojiForSpeech; anything unlisted that the
 * selector and keycap checks also miss is kept as text.
 */
private fun isEmojiCodePoint(code: Int): Boolean =
    code == 0x1F004 || code == 0x1F0CF || code in 0x1F170..0x1F171 ||
        code in 0x1F17E..0x1F17F || code == 0x1F18E || code in 0x1F191..0x1F19A ||
        code in 0x1F1E6..0x1F1FF || code in 0x1F201..0x1F202 || code == 0x1F21A ||
        code == 0x1F22F || code in 0x1F232..0x1F23A || code in 0x1F250..0x1F251 ||
        code in 0x1F300..0x1F321 || code in 0x1F324..0x1F393 || code in 0x1F396..0x1F397 ||
        code in 0x1F399..0x1F39B || code in 0x1F39E..0x1F3F0 || code in 0x1F3F3..0x1F3F5 ||
        code in 0x1F3F7..0x1F4FD || code in 0x1F4FF..0x1F53D || code in 0x1F549..0x1F54E ||
        code in 0x1F550..0x1F567 || code in 0x1F56F..0x1F570 || code in 0x1F573..0x1F57A ||
        code == 0x1F587 || code in 0x1F58A..0x1F58D || code == 0x1F590 ||
        code in 0x1F595..0x1F596 || code in 0x1F5A4..0x1F5A5 || code == 0x1F5A8 ||
        code in 0x1F5B1..0x1F5B2 || code == 0x1F5BC || code in 0x1F5C2..0x1F5C4 ||
        code in 0x1F5D1..0x1F5D3 || code in 0x1F5DC..0x1F5DE || code == 0x1F5E1 ||
        code == 0x1F5E3 || code == 0x1F5E8 || code == 0x1F5EF || code == 0x1F5F3 ||
        code in 0x1F5FA..0x1F64F || code in 0x1F680..0x1F6C5 || code in 0x1F6CB..0x1F6D2 ||
        code in 0x1F6D5..0x1F6D8 || code in 0x1F6DC..0x1F6E5 || code == 0x1F6E9 ||
        code in 0x1F6EB..0x1F6EC || code == 0x1F6F0 || code in 0x1F6F3..0x1F6FC ||
        code in 0x1F7E0..0x1F7EB || code == 0x1F7F0 || code in 0x1F90C..0x1F93A ||
        code in 0x1F93C..0x1F945 || code in 0x1F947..0x1F9FF || code in 0x1FA70..0x1FA7C ||
        code in 0x1FA80..0x1FA8A || code in 0x1FA8E..0x1FAC6 || code == 0x1FAC8 ||
        code in 0x1FACD..0x1FADC || code in 0x1FADF..0x1FAEA || code in 0x1FAEF..0x1FAF8 ||
        code == 0x203C || code == 0x2049 || code == 0x2139 || code in 0x2194..0x2199 ||
        code == 0x21A9 || code == 0x21AA || code == 0x231A || code == 0x231B ||
        code == 0x2328 || code == 0x23CF || code in 0x23E9..0x23F3 || code in 0x23F8..0x23FA ||
        code == 0x24C2 || code == 0x25AA || code == 0x25AB || code == 0x25B6 || code == 0x25C0 ||
        code in 0x25FB..0x25FE || code in 0x2600..0x2604 || code == 0x260E || code == 0x2611 ||
        code == 0x2614 || code == 0x2615 || code == 0x2618 || code == 0x261D || code == 0x2620 ||
        code == 0x2622 || code == 0x2623 || code == 0x2626 || code == 0x262A || code == 0x262E ||
        code == 0x262F || code in 0x2638..0x263A || code == 0x2640 || code == 0x2642 ||
        code in 0x2648..0x2653 || code == 0x265F || code == 0x2660 || code == 0x2663 ||
        code == 0x2665 || code == 0x2666 || code == 0x2668 || code == 0x267B || code == 0x267E ||
        code == 0x267F || code in 0x2692..0x2697 || code == 0x2699 || code == 0x269B ||
        code == 0x269C || code == 0x26A0 || code == 0x26A1 || code == 0x26A7 || code == 0x26AA ||
        code == 0x26AB || code == 0x26B0 || code == 0x26B1 || code == 0x26BD || code == 0x26BE ||
        code == 0x26C4 || code == 0x26C5 || code == 0x26C8 || code == 0x26CE || code == 0x26CF ||
        code == 0x26D1 || code == 0x26D3 || code == 0x26D4 || code == 0x26E9 || code == 0x26EA ||
        code in 0x26F0..0x26F5 || code in 0x26F7..0x26FA || code == 0x26FD || code == 0x2702 ||
        code == 0x2705 || code in 0x2708..0x270D || code == 0x270F || code == 0x2712 ||
        code == 0x2714 || code == 0x2716 || code == 0x271D || code == 0x2721 || code == 0x2728 ||
        code == 0x2733 || code == 0x2734 || code == 0x2744 || code == 0x2747 || code == 0x274C ||
        code == 0x274E || code in 0x2753..0x2755 || code == 0x2757 || code == 0x2763 ||
        code == 0x2764 || code in 0x2795..0x2797 || code == 0x27A1 || code == 0x27B0 ||
        code == 0x27BF || code in 0x2934..0x2935 || code in 0x2B05..0x2B07 || code == 0x2B1B ||
        code == 0x2B1C || code == 0x2B50 || code == 0x2B55 || code == 0x3030 || code == 0x303D ||
        code == 0x3297 || code == 0x3299

/**
 * Splits trimmed text into pieces of at most maxChunkLength characters, trimming each piece and
 * skipping empty ones. With a limit of 10, "Да. Нет, конечно нет." becomes "Да.", "Нет,",
 * "конечно" and "нет.".
 */
internal fun chunkVoiceSpeechText(
    text: String,
    maxChunkLength: Int,
): List<String> {
    require(maxChunkLength > 0) { "maxChunkLength must be positive" }
    var remaining = text.trim()
    if (remaining.isEmpty()) return emptyList()

    val chunks = ArrayList<String>()
    while (remaining.isNotEmpty()) {
        if (remaining.length <= maxChunkLength) {
            chunks += remaining
            break
        }

        var splitAt = preferredSpeechSplit(remaining, maxChunkLength)
        // A zero split would leave remaining unchanged and loop forever, so it falls back to a
        // hard cut at the limit.
        if (splitAt <= 0) splitAt = maxChunkLength
        // Moves the cut before a high surrogate so the whole pair goes into the next piece.
        if (
            splitAt < remaining.length &&
            splitAt > 0 &&
            remaining[splitAt - 1].isHighSurrogate() &&
            remaining[splitAt].isLowSurrogate()
        ) splitAt -= 1
        val chunk = remaining.substring(0, splitAt).trim()
        if (chunk.isNotEmpty()) chunks += chunk
        // trimStart drops the whitespace at the cut so the next piece starts on a word.
        remaining = remaining.substring(splitAt).trimStart()
    }
    return chunks
}

/**
 * Returns the index just after the last sentence ending within the first limit characters, else
 * the index of the last whitespace there, else the limit itself. A sentence ending at limit - 1
 * still counts if the character at limit is whitespace.
 */
private fun preferredSpeechSplit(
    text: String,
    limit: Int,
): Int {
    val max = limit.coerceAtMost(text.length)
    for (index in max - 1 downTo 0) {
        if (text[index] in SENTENCE_ENDINGS && (index + 1 >= text.length || text[index + 1].isWhitespace())) {
            return index + 1
        }
    }
    for (index in max - 1 downTo 0) {
        if (text[index].isWhitespace()) return index
    }
    return max
}

/**
 * Retry 1 waits 250 ms; every other number, including 0 or a negative value, waits 750 ms.
 */
internal fun transientSpeechRetryDelayMillis(retryNumber: Int): Long =
    if (retryNumber == 1) 250L else 750L
