/*
 * Holds pixel geometry for a coach bubble: its position, width, height cap, arrow center, and
 * whether it sits below its target.
 */
package com.fentatro.app.ui.fentatro

data class FentatroCoachPlacement(
    val bubbleLeftPx: Float,
    val bubbleTopPx: Float,
    val bubbleWidthPx: Float,
    val bubbleMaxHeightPx: Float,
    val arrowCenterXPx: Float,
    val bubbleBelowTarget: Boolean
)
