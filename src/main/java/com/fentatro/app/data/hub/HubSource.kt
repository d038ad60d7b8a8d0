/*
 * Source with type, label and an optional session id, without defaults.
 */
package com.fentatro.app.data.hub

data class HubSource(
    val type: String,
    val label: String,
    val sessionId: String?
)
