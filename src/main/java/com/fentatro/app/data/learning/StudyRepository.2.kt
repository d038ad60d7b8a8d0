/*
 * Derives stable per-account identifiers, validates course drafts and keeps saturating counters.
 * studyAccountHash normalizes a key into a hex digest, and studyChatCourseId turns that digest
 * plus an origin key into a UUID, so callers should hash first. validateDraft throws
 * IllegalArgumentException at the first broken rule, with lengths measured in code points after
 * trimming.
 */
package com.fentatro.app.data.learning

import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// Emits the current time immediately and then once per tick, forever.
fun studyMinuteClock(now: () -> Long, tickMillis: Long = 60_000L): Flow<Long> = flow {
    // The check runs inside the flow body, so a bad interval fails only when the flow is
    // collected, not when it is built.
    require(tickMillis > 0L) { "Tick interval must be positive" }
    emit(now())
    while (true) {
        delay(tickMillis)
        emit(now())
    }
}

// Lowercase hex SHA-256 of the trimmed, lowercased account key.
fun studyAccountHash(accountKey: String): String {
    val normalized = accountKey.trim().lowercase(Locale.ROOT)
    // Keys that differ only in case or surrounding spaces hash identically, for example "Abc " and
    // "abc".
    require(normalized.isNotEmpty()) { "Account key is blank" }
    return MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

// Name-based UUID derived from the account hash and the origin key.
fun studyChatCourseId(accountHash: String, stableOriginKey: String): String =
    UUID.nameUUIDFromBytes("${accountHash.trim()}\n${stableOriginKey.trim()}".toByteArray(Charsets.UTF_8)).toString()

/**
 * Puts the primary hash first, drops blank hashes and hashes that duplicate each other after
 * trimming; primary "a" with others ["a ", "", "b"] yields two ids, for "a" then "b".
 */
fun studyChatCourseCandidateIds(
    primaryAccountHash: String,
    accountHashes: Collection<String>,
    stableOriginKey: String
): List<String> = buildList {
    (listOf(primaryAccountHash) + accountHashes)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .forEach { add(studyChatCourseId(it, stableOriginKey)) }
}

internal fun validateDraft(draft: StudyCourseDraft) {
    requireCodePoints(draft.title.trim(), 1, 120, "Course title")
    requireCodePoints(draft.description.trim(), 0, 2_000, "Course description")
    requireCodePoints(draft.sourceName.trim(), 1, 240, "Source name")
    requireCodePoints(draft.sourceMimeType.trim(), 0, 160, "Source type")
    // A null URI skips the check entirely.
    draft.sourceUri?.let { requireCodePoints(it.trim(), 0, 4_096, "Source URI") }
    require(draft.cards.isNotEmpty() || draft.questions.isNotEmpty()) { "Course is empty" }
    require(draft.cards.size <= 500) { "Too many cards" }
    require(draft.questions.size <= 200) { "Too many questions" }
    draft.cards.forEach { card ->
        requireCodePoints(card.front.trim(), 1, 800, "Card front")
        requireCodePoints(card.back.trim(), 1, 4_000, "Card back")
        validateSource(card.source)
    }
    draft.questions.forEach { question ->
        requireCodePoints(question.prompt.trim(), 1, 1_500, "Question")
        require(question.options.size in 2..6) { "A question must have 2 to 6 options" }
        require(question.correctOptionIndex in question.options.indices) { "Invalid correct answer" }
        question.options.forEach { requireCodePoints(it.trim(), 1, 600, "Answer option") }
        // Options are compared case-insensitively after trimming, so "Yes" and "yes " count as
        // duplicates.
        require(question.options.map { it.trim().lowercase(Locale.ROOT) }.distinct().size == question.options.size) {
            "Answer options must be unique"
        }
        requireCodePoints(question.explanation.trim(), 0, 4_000, "Explanation")
        validateSource(question.source)
    }
}

private fun validateSource(source: StudySourceReference) {
    source.page?.let { require(it > 0) { "Source page must be positive" } }
    requireCodePoints(source.label.trim(), 0, 120, "Source label")
    requireCodePoints(source.quote.trim(), 0, 800, "Source quote")
}

private fun requireCodePoints(value: String, minimum: Int, maximum: Int, field: String) {
    // A surrogate-pair emoji counts as one, not two.
    val length = value.codePointCount(0, value.length)
    require(length in minimum..maximum) { "$field length must be in $minimum..$maximum" }
}

/**
 * Negative values restart from zero, so -5 becomes 1.
 */
internal fun saturatingCounterIncrement(value: Int): Int =
    if (value >= Int.MAX_VALUE) Int.MAX_VALUE else value.coerceAtLeast(0) + 1

internal fun saturatingCounterSum(values: Iterable<Int>): Int {
    var accumulator = 0L
    // The Long accumulator is clamped after each addition and negatives are ignored, so MAX_VALUE
    // plus 1 stays MAX_VALUE.
    values.forEach { value -> accumulator = (accumulator + value.coerceAtLeast(0)).coerceAtMost(Int.MAX_VALUE.toLong()) }
    return accumulator.toInt()
}
