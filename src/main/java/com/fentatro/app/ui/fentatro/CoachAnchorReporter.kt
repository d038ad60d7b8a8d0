/*
 * Layout callback that passes the coach anchor, computed by fentatroCoachWidgetAnchor from the
 * node's window bounds, to a listener.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

internal class CoachAnchorReporter(
    private val windowGeometryStable: () -> Boolean,
    private val onCustomizeCoachAnchorChanged: (Rect?) -> Unit,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // No call is made while the window geometry is not stable, so bounds taken mid-change are
        // not reported.
        if (windowGeometryStable()) {
            onCustomizeCoachAnchorChanged(fentatroCoachWidgetAnchor(coordinates.boundsInWindow()))
        }
    }
}
