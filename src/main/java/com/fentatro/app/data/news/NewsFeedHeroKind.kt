/*
 * Selects which of two hero variants, daily or latest, a news feed shows.
 */
package com.fentatro.app.data.news

enum class NewsFeedHeroKind {
    DAILY,
    LATEST,
}
