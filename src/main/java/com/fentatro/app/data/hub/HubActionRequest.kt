/*
 * Request body naming an action, with an empty JSON object as the default payload.
 */
package com.fentatro.app.data.hub

import com.google.gson.JsonObject

data class HubActionRequest(
    val action: String,
    val payload: JsonObject = JsonObject(),
)
