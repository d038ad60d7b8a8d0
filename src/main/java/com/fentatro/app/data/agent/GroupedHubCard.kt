/*
 * Keeps each hub card together with its feed group, so group key and title stay available.
 */
package com.fentatro.app.data.agent

import com.fentatro.app.data.hub.HubCard
import com.fentatro.app.data.hub.HubGroup

internal data class GroupedHubCard(
    val group: HubGroup,
    val card: HubCard,
)
