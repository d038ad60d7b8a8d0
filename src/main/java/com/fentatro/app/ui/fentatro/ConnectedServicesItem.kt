/*
 * Builds the lazy-list row content for one integration type, chosen by index, as a management card
 * drawn from shared connection and expansion state. The card's expand handler writes this type's
 * name into the single expanded-permissions state. Its connection handler passes the type to the
 * caller's toggle callback, and both handlers are remembered per their inputs.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentatro.app.data.agent.AgentIntegration
import com.fentatro.app.data.agent.AgentIntegrationType

internal fun connectedServicesItem(
        items: List<AgentIntegrationType>,
        integrations: List<AgentIntegration>,
        connectedServices: Set<AgentIntegrationType>,
        expandedPermissions: MutableState<String?>,
        onToggleService: (AgentIntegrationType) -> Unit
    ): @Composable (LazyItemScope.(Int) -> Unit) = { i ->
        val integrationType = items[i]
        val integration = integrations.find { it.type == integrationType }
        val isConnected = integrationType in connectedServices
        val isPermissionsExpanded = expandedPermissions.value == integrationType.name
        ServiceManagementCard(
            integrationType = integrationType,
            integration = integration,
            isConnected = isConnected,
            isPermissionsExpanded = isPermissionsExpanded,
            onExpandToggle = remember(expandedPermissions, integrationType) {
                integrationType.ConnectedServicesExpandToggle(expandedPermissions)
            },
            onToggleConnection = remember(onToggleService, integrationType) {
                integrationType.ConnectedServicesToggleService(onToggleService)
            },
        )
    }
