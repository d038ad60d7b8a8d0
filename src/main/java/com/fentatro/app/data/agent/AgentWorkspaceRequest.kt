/*
 * Carries the user name, setup flag, connected service types, style, automation level and scenario
 * together as one immutable value.
 */
package com.fentatro.app.data.agent

data class AgentWorkspaceRequest(
    val userName: String,
    val setupCompleted: Boolean,
    val connectedServices: Set<AgentIntegrationType>,
    val communicationStyle: AgentCommunicationStyle,
    val automationLevel: AgentAutomationLevel,
    val scenario: AgentScenario
)
