/*
 * Typed hub action: parsed id, style and confirmation, plus a JSON payload.
 */
package com.fentatro.app.data.hub

import com.google.gson.JsonObject

data class HubAction(
    val id: HubActionId,
    val label: String,
    val style: HubActionStyle,
    val confirm: HubConfirm,
    val payload: JsonObject,
)
