/*
 * Finds where complete sentences end in streamed text, so that text can be spoken piece by piece.
 * One forward scan tracks code fences, inline code, bare URLs and markdown link targets, and
 * ignores punctuation inside them. It records the latest position after sentence punctuation and
 * any closing quotes or brackets, when that position is followed by whitespace or the end. A
 * numbered list item at a line start also marks a boundary. Helpers decide whether a URL or list
 * marker starts at a position and whether a period is a decimal point or a mid-sentence dot.
 */
@file:JvmName("VoiceReplySpeechBufferKt")

package com.fentatro.app.ui.chat

private val VOICE_SENTENCE_PUNCTUATION = setOf('.', '!', '?', '\u2026')

/**
 * These characters may trail the punctuation and are counted inside the sentence.
 */
private val VOICE_SENTENCE_CLOSERS = setOf('"', '\'', '\u00BB', '\u201D', ')', ']', '}')

private val VOICE_LIST_INDENTATION = setOf(' ', '\t')

private val VOICE_NUMBERED_LIST_DELIMITERS = setOf('.', ')')

private val VOICE_NUMBERED_LIST_MARKER = Regex("")

internal val VOICE_NUMBERED_LIST_MARKER_ONLY = Regex("")

/**
 * Returns the end of the last complete sentence in [text] found from [fromIndex],
 * skipping code spans, bare URLs and markdown link targets.
 */
internal fun completedVoiceSentencePrefixEnd(text: String, fromIndex: Int = 0): Int {
    // A start outside the text is clamped and returned as the result: for example, fromIndex 9 on
    // a 5-character text gives 5.
    if (fromIndex !in 0..text.length) return fromIndex.coerceIn(0, text.length)

    var markdownFence = false
    var inlineCode = false
    var bareUrl = false
    // Parenthesis depth inside a link target; 0 means outside one.
    var markdownLinkTarget = 0
    // If no sentence ends after fromIndex, fromIndex itself is returned.
    var lastComplete = fromIndex
    var index = fromIndex
    while (index < text.length) {
        // Fences are checked before single backticks, so "```" toggles the fence once instead of
        // toggling inline code three times.
        if (text.startsWith("```", index)) {
            markdownFence = !markdownFence
            index += 3
            continue
        }

        val char = text[index]
        if (!markdownFence && char == '`') {
            inlineCode = !inlineCode
            index += 1
            continue
        }
        if (markdownFence || inlineCode) {
            index += 1
            continue
        }
        if (!bareUrl && markdownLinkTarget == 0 && startsBareVoiceUrl(text, index)) {
            bareUrl = true
        }
        // URL characters are skipped until whitespace, so periods inside a URL never end a
        // sentence. The whitespace itself then falls through to the normal checks.
        if (bareUrl) {
            if (char.isWhitespace()) {
                bareUrl = false
            } else {
                index += 1
                continue
            }
        }
        // A '(' directly after ']' opens a link target. Nested parentheses change the depth, so a
        // balanced "(x)" inside the target does not close it early.
        if (markdownLinkTarget == 0 && index > 0 && text[index - 1] == ']' && char == '(') {
            markdownLinkTarget = 1
            index += 1
            continue
        }
        if (markdownLinkTarget > 0) {
            when (char) {
                '(' -> markdownLinkTarget += 1
                ')' -> markdownLinkTarget -= 1
            }
            index += 1
            continue
        }

        // A numbered item at a line start ends the previous text there, even when no punctuation
        // precedes it.
        if ((index == 0 || text[index - 1] == '\n') &&
            index > fromIndex &&
            startsVoiceNumberedListMarker(text, index)
        ) {
            lastComplete = index
        }
        if (char !in VOICE_SENTENCE_PUNCTUATION || protectedVoicePeriod(text, index)) {
            index += 1
            continue
        }

        // Example: in "Done.) Next", the '.' is at 4 and the ')' is skipped. Position 6 is a
        // space, so lastComplete becomes 6.
        var boundary = index + 1
        while (boundary < text.length && text[boundary] in VOICE_SENTENCE_CLOSERS) {
            boundary += 1
        }
        // Punctuation directly followed by a non-space character, as in "a?b", does not end a
        // sentence.
        if (boundary == text.length || text[boundary].isWhitespace()) {
            lastComplete = boundary
        }
        index += 1
    }
    return lastComplete
}

private fun startsBareVoiceUrl(text: String, index: Int): Boolean =
    text.regionMatches(index, "https://", otherOffset = 0, length = 8, ignoreCase = true) ||
        text.regionMatches(index, "http://", otherOffset = 0, length = 7, ignoreCase = true) ||
        text.regionMatches(index, "", otherOffset = 0, length = 4, ignoreCase = true)

/**
 * A marker is up to three spaces or tabs, then 1 to 3 digits, then '.' or ')', then whitespace.
 * For example, "  12. x" matches and "1234. x" does not.
 */
private fun startsVoiceNumberedListMarker(text: String, lineStart: Int): Boolean {
    var index = lineStart
    var indentationWidth = 0
    while (
        index < text.length &&
        text[index] in VOICE_LIST_INDENTATION &&
        indentationWidth < 4
    ) {
        index += 1
        indentationWidth += 1
    }
    // The indent loop stops at four characters, so a fourth one rejects the line.
    if (indentationWidth > 3) return false

    val numberStart = index
    while (index < text.length && text[index].isDigit() && index - numberStart < 4) {
        index += 1
    }
    val numberLength = index - numberStart
    if (numberLength !in 1..3) return false

    val delimiter = text.getOrNull(index) ?: return false
    if (delimiter !in VOICE_NUMBERED_LIST_DELIMITERS) return false
    return text.getOrNull(index + 1)?.isWhitespace() == true
}

/**
 * Returns true when a '.' must not end a sentence.
 */
private fun protectedVoicePeriod(text: String, index: Int): Boolean {
    if (text[index] != '.') return false

    val previous = text.getOrNull(index - 1)
    val next = text.getOrNull(index + 1)
    // A period between digits, as in "3.5", is a decimal point.
    if (previous?.isDigit() == true && next?.isDigit() == true) return true
    if (previous == '.' || next == '.') return false

    if (next?.isWhitespace() == true) {
        val lineStart = text.lastIndexOf('\n', startIndex = index - 1) + 1
        if (text.substring(lineStart, index).trim().matches(VOICE_NUMBERED_LIST_MARKER)) {
            return true
        }
    }

    val tokenStart = text.lastIndexOfAny(charArrayOf(), startIndex = index - 1) + 1
    val token = text.substring(tokenStart, index).trimStart(*charArrayOf())

    // A token of at most two characters, all letters, protects the period. An empty token also
    // passes this check.
    if (token.length <= 2 && token.all { it.isLetter() }) return true

    // Otherwise, a lowercase next non-space character, as in "approx. ten", means the sentence
    // goes on.
    val nextSignificant = text.drop(index + 1).firstOrNull { !it.isWhitespace() }
    return nextSignificant?.isLowerCase() == true
}
