/*
 * Size-change callback that stores the grid's measured width, in pixels, in shared float state.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

internal class GridWidthUpdater(
    private val dashboardGridWidthPx: MutableFloatState,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        val width = size.width.toFloat()
        // Writing only on change leaves readers of the state undisturbed when the width stays the
        // same.
        if (dashboardGridWidthPx.floatValue != width) {
            dashboardGridWidthPx.floatValue = width
        }
    }
}
