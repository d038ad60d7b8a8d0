package com.fentatro.app.ui.fentatro

/**
 * heroMetric may be null; the titles label the metrics and highlights sections.
 */
data class DashboardDetailPresentation(
    val heroMetric: DashboardDetailMetric?,
    val metrics: List<DashboardDetailMetric>,
    val metricsTitle: String,
    val highlightsTitle: String,
    val highlights: List<String>,
)

/**
 * One labelled value of a widget's detail view.
 */
data class DashboardDetailMetric(
    val label: String,
    val value: String,
)
