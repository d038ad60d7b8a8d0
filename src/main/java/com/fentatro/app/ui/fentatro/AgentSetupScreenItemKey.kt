/*
 * Turns a per-item key function into an index-based one for lazy-list keys.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentIntegrationType

internal fun agentSetupScreenItemKey(
    key: (AgentIntegrationType) -> Any,
    items: List<AgentIntegrationType>
): (Int) -> Any = { i ->
        val item = items[i]
        key(item)
    }
