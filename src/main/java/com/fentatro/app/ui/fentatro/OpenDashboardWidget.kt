/*
 * Click callback that sets its bound widget as the opened one in shared state, replacing any
 * earlier value.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class OpenDashboardWidget(
    private val widget: AgentDashboardWidget,
    private val openedWidget: MutableState<AgentDashboardWidget?>,
) : () -> Unit {
    override fun invoke() {
        openedWidget.value = widget
    }
}
