/*
 * Size-change callback that records one widget's measured height, in pixels, in a snapshot map
 * keyed by widget.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize
import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class WidgetHeightRecorder(
    private val dashboardWidgetHeightsPx: SnapshotStateMap<AgentDashboardWidget, Int>,
    private val widget: AgentDashboardWidget,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        // A missing key reads as null, which never equals an Int, so the first height is always
        // stored and an equal later height skips the write.
        if (dashboardWidgetHeightsPx[widget] != size.height) {
            dashboardWidgetHeightsPx[widget] = size.height
        }
    }
}
