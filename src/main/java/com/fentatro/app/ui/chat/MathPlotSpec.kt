package com.fentatro.app.ui.chat

/**
 * A function plot drawn under an answer: up to four series over one x range.
 */
data class MathPlotSpec(
    val title: String,
    val xMin: Double,
    val xMax: Double,
    val series: List<MathPlotSeries>,
)

/**
 * One plotted function, e.g. label "y" with expression "sin(x)".
 */
data class MathPlotSeries(
    val label: String,
    val expression: String,
)
