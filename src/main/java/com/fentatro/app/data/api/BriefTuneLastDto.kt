/*
 * Optional id plus an action kept as untyped JSON, any shape.
 */
package com.fentatro.app.data.api

import com.google.gson.JsonElement

data class BriefTuneLastDto(
    val id: String? = null,
    val action: JsonElement? = null,
)
