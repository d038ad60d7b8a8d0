/*
 * Holds the metadata returned when a hub card is opened.
 */
package com.fentatro.app.data.hub

import com.google.gson.JsonObject

data class HubOpenMetadataDto(
    val card_id: String = "",
    val source: HubSourceDto? = null,
    val route: String = "",
    val payload: JsonObject? = null,
)
