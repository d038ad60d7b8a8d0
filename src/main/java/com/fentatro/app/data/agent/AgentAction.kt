/*
 * Pairs an action kind with its label; defaults to secondary style, no confirmation.
 */
package com.fentatro.app.data.agent

data class AgentAction(
    val kind: AgentActionKind,
    val label: String,
    val style: AgentActionStyle = AgentActionStyle.SECONDARY,
    val requiresConfirmation: Boolean = false
)
