/*
 * Callback that forwards a chosen AgentAutomationLevel to the view model's setAutomationLevel,
 * with no checks of its own.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentAutomationLevel

internal class SetAutomationLevelAction(
    private val viewModel: FentatroViewModel,
) : (AgentAutomationLevel) -> Unit {
    override fun invoke(level: AgentAutomationLevel) {
        viewModel.setAutomationLevel(level)
    }
}
