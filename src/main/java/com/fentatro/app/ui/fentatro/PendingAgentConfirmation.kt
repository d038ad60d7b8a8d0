/*
 * Bundles an agent event with the action awaiting the user's confirmation.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentEvent

internal data class PendingAgentConfirmation(
    val event: AgentEvent,
    val action: AgentAction,
)
