/*
 * Layout settings for a news widget preview: cover ratio, line limits and which sections show.
 */
package com.fentatro.app.ui.fentatro

data class NewsWidgetPreviewPolicy(
    val horizontalLead: Boolean,
    val coverAspectRatio: Float,
    val headlineLines: Int,
    val summaryLines: Int,
    val showSummary: Boolean,
    val showCategory: Boolean,
    val showActions: Boolean,
)
