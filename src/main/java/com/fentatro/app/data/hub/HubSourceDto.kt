/*
 * Source fields with defaults: type "system", empty label, null session_id.
 */
package com.fentatro.app.data.hub

data class HubSourceDto(
    val type: String = "system",
    val label: String = "",
    val session_id: String? = null
)
