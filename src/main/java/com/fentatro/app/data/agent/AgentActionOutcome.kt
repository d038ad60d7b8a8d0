/*
 * Result of an action: optional route and session ids; refreshRequired defaults to true.
 */
package com.fentatro.app.data.agent

data class AgentActionOutcome(
    val route: String? = null,
    val routeSessionId: String? = null,
    val chatSessionId: String? = null,
    val refreshRequired: Boolean = true
)
