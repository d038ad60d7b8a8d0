/*
 * Pairs a navigator search result with an integer score and source index.
 */
package com.fentatro.app.ui.chat

internal data class RankedNavigatorSearchResult(
    val result: ConversationNavigatorSearchResult,
    val score: Int,
    val sourceIndex: Int,
)
