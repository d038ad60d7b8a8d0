/*
 * Holds a mail widget's minimum height, event limit and two visibility flags.
 */
package com.fentatro.app.ui.fentatro

internal data class MailWidgetLayout(
    val minimumHeightDp: Int,
    val eventLimit: Int,
    val showMetrics: Boolean,
    val showSummaries: Boolean
)
