/*
 * Turns a per-item content-type function into an index-based one by looking the item up in the
 * list.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.agent.AgentIntegrationType

internal fun agentSetupScreenItemContentType(
    contentType: (AgentIntegrationType) -> Any?,
    items: List<AgentIntegrationType>
): (Int) -> Any?
    = { i ->
        contentType(items[i])
    }
