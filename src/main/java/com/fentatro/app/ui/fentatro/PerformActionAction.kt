/*
 * Two-argument callback that passes an event and one of its actions, unchanged, to the view
 * model's performAction.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentEvent

internal class PerformActionAction(
    private val viewModel: FentatroViewModel,
) : (AgentEvent, AgentAction) -> Unit {
    /**
     * Arguments keep the function type's order, event first and action second.
     */
    override fun invoke(event: AgentEvent, action: AgentAction) {
        viewModel.performAction(event, action)
    }
}
