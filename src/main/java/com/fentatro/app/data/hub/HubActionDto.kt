/*
 * Wire form of a hub action; absent fields default to an empty id and label, secondary style,
 * "none" confirmation and a null payload.
 */
package com.fentatro.app.data.hub

import com.google.gson.JsonObject

data class HubActionDto(
    val id: String = "",
    val label: String = "",
    val style: String = "secondary",
    val confirm: String = "none",
    val payload: JsonObject? = null,
)
