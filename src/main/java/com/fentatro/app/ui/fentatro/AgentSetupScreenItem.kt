/*
 * Builds the lazy-list row content for one integration type, chosen by index, as a setup card that
 * is marked selected when the type is in the given set.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fentatro.app.data.agent.AgentIntegrationType

internal fun agentSetupScreenItem(
        items: List<AgentIntegrationType>,
        selected: Set<AgentIntegrationType>,
        selectedNames: MutableState<List<String>>
    ): @Composable (LazyItemScope.(Int) -> Unit) = { i ->
        val integration = items[i]
        val isSelected = integration in selected
        SetupServiceCard(
            type = integration,
            isSelected = isSelected,
            onClick = remember(selectedNames, integration) {
                integration.AgentSetupScreenToggle(selectedNames)
            },
        )
    }
