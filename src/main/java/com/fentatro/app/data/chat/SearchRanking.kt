/*
 * Normalizes text and scores a query against a title and snippet, returning 0 for no match and a
 * positive score otherwise; a private helper matches single words, letting longer words differ in
 * their last character.
 */
package com.fentatro.app.data.chat

import java.util.Locale
import kotlin.ranges.coerceAtLeast

private val NonSearchCharacterRegex = Regex("")
private val RepeatedWhitespaceRegex = Regex("")

fun normalizeSearchText(value: String): String =
    value
        .lowercase(Locale.ROOT)
        .replace('ё', 'е')
        .replace(NonSearchCharacterRegex, " ")
        .trim()
        .replace(RepeatedWhitespaceRegex, " ")

fun smartSearchScore(query: String, title: String, snippet: String): Int {
    val normalizedQuery = normalizeSearchText(query)
    if (normalizedQuery.isEmpty()) return 0
    val normalizedTitle = normalizeSearchText(title)
    val normalizedSnippet = normalizeSearchText(snippet)
    val queryWords = normalizedQuery.split(*charArrayOf()).filter(String::isNotBlank)
    val titleWords = normalizedTitle.split(*charArrayOf()).filter(String::isNotBlank)
    val snippetWords = normalizedSnippet.split(*charArrayOf()).filter(String::isNotBlank)
    // Every query word must appear among the title or snippet words, otherwise the result is 0.
    if (queryWords.any { word -> !word.matchesSearchWords(titleWords) && !word.matchesSearchWords(snippetWords) }) {
        return 0
    }
    var score = 0
    // Only the strongest whole-query title match counts, so an exact title adds 160, not
    // 160+115+85.
    score += when {
        normalizedTitle == normalizedQuery -> 160
        normalizedTitle.startsWith(normalizedQuery) -> 115
        normalizedTitle.contains(normalizedQuery) -> 85
        else -> 0
    }
    score += when {
        normalizedSnippet.startsWith(normalizedQuery) -> 65
        normalizedSnippet.contains(normalizedQuery) -> 48
        else -> 0
    }
    queryWords.forEach { word ->
        if (word.matchesSearchWords(titleWords)) score += 22
        if (word.matchesSearchWords(snippetWords)) score += 10
    }
    // Keeps any accepted match at 1 or more so it never looks like a rejected 0.
    return score.coerceAtLeast(1)
}

private fun String.matchesSearchWords(words: List<String>): Boolean {
    if (words.any { word -> word.startsWith(this) || word.contains(this) }) return true
    if (length < 5) return false
    // Longer words also match when only their last character differs.
    val approximatePrefix = dropLast(1)
    return words.any { word -> word.startsWith(approximatePrefix) }
}
