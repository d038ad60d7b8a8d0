/*
 * Pairs a merged web search panel with a flag saying whether an image lookup should start.
 */
package com.fentatro.app.ui.chat

internal data class WebSearchResultPanelMerge(
    val panel: WebSearchPanel,
    val shouldStartImageLookup: Boolean
)
