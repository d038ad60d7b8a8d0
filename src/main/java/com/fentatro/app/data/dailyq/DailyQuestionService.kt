/*
 * Chooses at most one evening question per day and records it through the DAO. Candidates are
 * built in priority order: blank profile fields first, then interests missing from memory facts,
 * then the memory category with the fewest keyword hits, then the whole QuestionBank. The first
 * candidate never asked before is stored and returned. The other methods pass pending, answered
 * and skipped states straight to the DAO.
 */
package com.fentatro.app.data.dailyq

import com.fentatro.app.data.chat.entities.DailyQuestionDao
import com.fentatro.app.data.chat.entities.DailyQuestionEntity
import com.fentatro.app.data.memory.MemoryRepository
import com.fentatro.app.data.profile.ProfileRepository
import java.time.Instant
import java.time.temporal.ChronoUnit
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class DailyQuestionService @Inject constructor(
    private val dao: DailyQuestionDao,
    private val profileRepository: ProfileRepository,
    private val memoryRepository: MemoryRepository
) {

    suspend fun selectFor(briefType: String): String? {
        // 1. Only for evening
        if (briefType != "evening") return null

        // 2. Today already has a question?
        val startOfDay = Instant.now().truncatedTo(ChronoUnit.DAYS).toString()
        if (dao.mostRecentSince(startOfDay) != null) return null

        // 3. 3 consecutive skipped
        if (dao.consecutiveSkippedCount() >= 3) return null

        // 4. Candidates
        val profile = profileRepository.getProfile()
        // Lowercased so the filter at the end compares texts case-insensitively.
        val recentTexts = dao.listRecent().map { it.questionText.lowercase() }.toSet()
        // If loading memory fails, facts is empty and every coverage score below is zero.
        val facts = memoryRepository.load().getOrElse { emptyList() }
        val factsText = facts.map { it.displayText.lowercase() }.joinToString(" ")

        val candidates = mutableListOf<DailyQuestion>()

        // Rule A: profile fields empty
        if (profile.city.isBlank()) {
            candidates.add(DailyQuestion("В каком городе ты сейчас?", "personal"))
        }
        if (profile.name.isBlank()) {
            candidates.add(DailyQuestion("Как тебя называть в чате?", "personal"))
        }
        if (profile.interests.size < 3) {
            // first throws if the bank has no "preferences" question.
            val q = QuestionBank.ALL.first { it.category == "preferences" }
            candidates.add(q)
        }

        // Rule B: Long-term memory doesn't cover certain topics
        // This is heuristic-based
        val coverageScore = mapOf(
            "personal" to listOf("семь", "выходн", "режим", "праздник"),
            "work" to listOf("работ", "дедлайн", "офис"),
            "habits" to listOf("спорт", "сон", "ход", "приложен"),
            "preferences" to listOf("музык", "кино", "кофе", "чай")
        ).mapValues { (_, keywords) ->
            keywords.count { factsText.contains(it) }
        }

        // On ties the first entry in map order wins; e.g. factsText matching only "работ" gives
        // work=1 and the rest 0, so "personal" is chosen.
        val lowestCoverageCategory = coverageScore.minByOrNull { it.value }?.key
        
        // Filter by interests
        profile.interests.forEach { interest ->
            if (!factsText.contains(interest.lowercase())) {
                val qId = interestCategory(interest)
                QuestionBank.ALL.find { it.category == qId }?.let { candidates.add(it) }
            }
        }

        // Add questions from best coverage gap category
        candidates.addAll(QuestionBank.ALL.filter { it.category == lowestCoverageCategory })
        // The whole bank is appended as a fallback, so candidate order alone sets priority.
        candidates.addAll(QuestionBank.ALL)

        // distinctBy keeps the earliest, highest-priority copy; filter is eager, so countByText
        // runs for every remaining candidate.
        val final = candidates
            .distinctBy { it.text.lowercase() }
            .filter { it.text.lowercase() !in recentTexts }
            .filter { dao.countByText(it.text) == 0 } // also skip if EVER asked
            .firstOrNull()

        if (final != null) {
            // Inserting before returning makes a second call on the same UTC day return null at
            // the check for today.
            dao.insert(DailyQuestionEntity(
                questionText = final.text,
                category = final.category,
                askedAt = Instant.now().toString()
            ))
            return final.text
        }

        return null
    }

    suspend fun activePending() = dao.activePending()

    suspend fun markAnswered(id: Long, answer: String, factId: String) {
        dao.markAnswered(id, answer, factId)
    }

    suspend fun markSkipped(id: Long) {
        dao.markSkipped(id)
    }

    // Maps a profile interest to the question bank category that covers it
    private fun interestCategory(interest: String): String {
        // Interests not listed fall back to "preferences".
        return when (interest.lowercase()) {
            "family" -> "personal"
            "health", "fun", "food" -> "habits"
            "finance", "work" -> "work"
            "travel", "education" -> "personal"
            else -> "preferences"
        }
    }
}
