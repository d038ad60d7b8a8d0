/*
 * Optional route, route session id and chat session id from a hub action, each null by default.
 */
package com.fentatro.app.data.hub

data class HubActionOutcome(
    val route: String? = null,
    val routeSessionId: String? = null,
    val chatSessionId: String? = null,
)
