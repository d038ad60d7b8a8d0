package com.fentatro.app.data.news

/** Categorized failure to load the news feed. */
enum class NewsFeedFailureKind { NotAuthenticated, AccountChanged, Empty, Unavailable }
