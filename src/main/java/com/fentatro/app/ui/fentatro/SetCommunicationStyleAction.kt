/*
 * Callback that forwards a chosen AgentCommunicationStyle to the view model's
 * setCommunicationStyle, with no checks of its own.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentCommunicationStyle

internal class SetCommunicationStyleAction(
    private val viewModel: FentatroViewModel,
) : (AgentCommunicationStyle) -> Unit {
    override fun invoke(style: AgentCommunicationStyle) {
        viewModel.setCommunicationStyle(style)
    }
}
