/*
 * Builds a handler that expands this type's permissions, or collapses them if they are already
 * expanded. Because the state holds a single name, at most one type is expanded at a time.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.agent.AgentIntegrationType

internal fun AgentIntegrationType.ConnectedServicesExpandToggle(
    expandedPermissions: MutableState<String?>
): () -> Unit = {
    expandedPermissions.value = if (expandedPermissions.value == name) {
        null
    } else {
        name
    }
}
