/*
 * Builds a click handler that toggles this type's name in the selected-names state.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.agent.AgentIntegrationType

internal fun AgentIntegrationType.AgentSetupScreenToggle(
    selectedNames: MutableState<List<String>>
): () -> Unit {
    return {
        val current = selectedNames.value
        val updated = if (name in current) {
            current - name
        } else {
            current + name
        }
        // Assigns a new list instead of changing the old one; for example, toggling B on [A] gives
        // [A, B].
        selectedNames.value = updated
    }
}
