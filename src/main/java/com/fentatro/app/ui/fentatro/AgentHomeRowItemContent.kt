package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.data.prefs.AgentDashboardLayout
import com.fentatro.app.data.prefs.AgentDashboardRow

/**
 * Skeleton placeholder for one dashboard row: a card per widget, weighted by its column span,
 * plus a filler spacer when a single narrow widget would otherwise stretch across the row.
 */
@Composable
internal fun rowItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<AgentDashboardRow>,
    dashboardLayout: AgentDashboardLayout,
): Unit {
    // Throws if index is outside items, so the caller must pass an index from this same list.
    val row = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.widgets.forEach { widget ->
            SkeletonCard(
                size = dashboardLayout.sizeOf(widget),
                modifier = Modifier.weight(
                    if (dashboardLayout.widthOf(widget).columnSpan == 1) 1f else 2f,
                ),
            )
        }
        // A lone single-column widget gets a weight-1 spacer, so it fills half the row instead of
        // stretching across it.
        if (row.widgets.size == 1 && dashboardLayout.widthOf(row.widgets.first()).columnSpan == 1) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
