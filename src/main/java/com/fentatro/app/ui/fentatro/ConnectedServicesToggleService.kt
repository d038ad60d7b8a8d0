/*
 * Wraps the caller's toggle callback in a no-argument handler bound to this type.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentIntegrationType

internal fun AgentIntegrationType.ConnectedServicesToggleService(
    onToggleService: (AgentIntegrationType) -> Unit
): () -> Unit = {
    onToggleService(this)
}
