/*
 * Fixed, ordered list of five integrations, each with a key, display title, Russian description
 * and emoji.
 */
package com.fentatro.app.data.integrations

/**
 * These keys match the ones IntegrationKeywordMatcher returns, so a matched key can be looked up
 * here.
 */
val INTEGRATION_CATALOG = listOf(
    IntegrationDefinition("gmail", "Gmail", "Утренний отчёт по непрочитанным письмам, черновик ответа по запросу", "📧"),
    IntegrationDefinition("calendar", "Google Calendar", "Встречи на сегодня и напоминания о следующем", "📅"),
    IntegrationDefinition("vkusvill", "ВкусВилл", "Сборка корзины, акции, доставка", "🛒"),
    IntegrationDefinition("aviasales", "Aviasales", "Поиск дешёвых билетов и подсказки по направлениям", "✈️"),
    IntegrationDefinition("weather", "Погода", "Прогноз и одеваться-ли по погоде в утреннем brief", "🌤")
)
