/*
 * Holds an x and a y pixel shift, each as a float.
 */
package com.fentatro.app.ui.fentatro

data class DashboardPreviewShift(
    val xPx: Float,
    val yPx: Float,
)
