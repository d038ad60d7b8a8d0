/*
 * Checks rules in their listed order and returns the key of the first pattern found anywhere in
 * the text.
 */
package com.fentatro.app.data.integrations

/**
 * Maps free-text user messages to integration keys. Keyword-only.
 */
object IntegrationKeywordMatcher {

    /**
     * Patterns match word stems as substrings, ignoring case, so "почта" hits gmail through
     * "почт".
     */
    private val rules = listOf(
        "aviasales" to Regex("(?i)(билет|рейс|перелёт|перелет|авиа|tickets?|flight)", RegexOption.IGNORE_CASE),
        "gmail" to Regex("(?i)(письм|почт|gmail|яндекс|email|непрочит|inbox|написать.*письмо|draft)", RegexOption.IGNORE_CASE),
        "vkusvill" to Regex("(?i)(продукт|еда|вкусвилл|купить молоко|купить.*продукт|корзин|завтрак|ужин|собери.*заказ)", RegexOption.IGNORE_CASE),
        "weather" to Regex("(?i)(погод|дождь|снег|weather|forecast|температур)", RegexOption.IGNORE_CASE),
        "calendar" to Regex("(?i)(календар|встреч|напомни|расписани|событи|митинг|meeting|appointment)", RegexOption.IGNORE_CASE)
    )

    fun match(text: String): String? {
        for ((key, pattern) in rules) {
            // Order settles overlaps: "билет, напомни" returns aviasales, because aviasales is
            // checked before calendar.
            if (pattern.containsMatchIn(text)) return key
        }
        // Null when no rule matches, which includes empty text.
        return null
    }
}
