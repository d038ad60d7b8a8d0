/*
 * Request payload carrying a single required state string, with no default.
 */
package com.fentatro.app.data.hub

data class HubStateRequest(
    val state: String
)
