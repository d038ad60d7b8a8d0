package com.fentatro.app.ui.brief

import com.fentatro.app.domain.models.BriefCard
import com.fentatro.app.domain.models.Evidence

/**
 * Builds a plain text prompt for the VkusVill cart from up to three food ideas of a fuel/food
 * briefing card, taken from the body or else from the first evidence excerpt that has any.
 * Returns null for other cards or when no ideas are found.
 */
fun BriefCard.vkusVillCartPromptOrNull(): String? {
    if (!isFuelCard()) return null
    // The body is tried first, then each excerpt in order; only the first source that yields ideas
    // is used, and sources are never merged.
    val ideas = sequenceOf(body)
        .plus(evidence.asSequence().mapNotNull { it.excerpt })
        .map(::extractFoodIdeas)
        .firstOrNull(List<String>::isNotEmpty)
        .orEmpty()
        .take(3)
    if (ideas.isEmpty()) return null
    return "Собери корзину во ВкусВилле под сегодняшние идеи еды: ${ideas.joinToString(", ")}"
}

private fun BriefCard.isFuelCard(): Boolean =
    title.contains("Заправка", ignoreCase = true) ||
        slotId?.contains("fuel", ignoreCase = true) == true ||
        slotId?.contains("food", ignoreCase = true) == true

private fun extractFoodIdeas(text: String): List<String> {
    val ideas = mutableListOf<String>()
    var inFoodSection = false
    for (rawLine in text.lines()) {
        val line = rawLine.trim()
        if (!inFoodSection) {
            // The header line itself is never collected, and bullets that come before it are
            // ignored.
            inFoodSection = line.startsWith("Идеи на день:", ignoreCase = true)
            continue
        }
        // Blank lines between bullets do not end the list.
        if (line.startsWith("•")) {
            ideas += line.removePrefix("•").trim()
        } else if (ideas.isNotEmpty() && line.isNotBlank()) {
            // The bullet list ends at the first non-blank, non-bullet line.
            break
        }
    }
    // A bare "•" leaves an empty entry, which is dropped here.
    return ideas.filter { it.isNotBlank() }
}
