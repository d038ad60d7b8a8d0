/*
 * Holds one evidence item for Gson; every field is optional, and the timestamp also accepts the
 * snake_case key.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class EvidenceDto(
    val type: String? = null,
    val ref: String? = null,
    val source: String? = null,
    val excerpt: String? = null,
    val cited: List<String>? = null,
    @SerializedName(value = "timestampISO", alternate = ["timestamp_iso"])
    val timestampISO: String? = null,
    val confidence: Double? = null,
)
