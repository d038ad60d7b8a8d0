/*
 * Callback that hands a whole ordered widget list to setDashboardOrder in one call, passing the
 * list as it is.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.prefs.AgentDashboardWidget

internal class SetDashboardOrderAction(
    private val viewModel: FentatroViewModel,
) : (List<AgentDashboardWidget>) -> Unit {
    override fun invoke(order: List<AgentDashboardWidget>) {
        viewModel.setDashboardOrder(order)
    }
}
