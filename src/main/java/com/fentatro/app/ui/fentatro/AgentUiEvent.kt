/*
 * Defines a sealed set of UI requests: showing a message, opening a session, chat, loops, brief or
 * reminders, showing event details, or confirming an action. A `when` over it must therefore
 * handle every case.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentEvent

sealed interface AgentUiEvent {
    data class Message(val text: String) : AgentUiEvent
    data class OpenSession(val sessionId: String) : AgentUiEvent
    data class OpenChat(val context: AgentChatContext) : AgentUiEvent
    data class ShowDetails(val event: AgentEvent) : AgentUiEvent
    /**
     * Pairs the event with one of its actions, so a handler gets both from a single value.
     */
    data class ConfirmAction(
        val event: AgentEvent,
        val action: AgentAction,
    ) : AgentUiEvent
    data object OpenLoops : AgentUiEvent
    data object OpenBrief : AgentUiEvent
    data object OpenReminders : AgentUiEvent
}
