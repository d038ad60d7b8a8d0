/*
 * Models one card whose fields are all nullable, along with lists of evidence and actions.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson reads slotId and whyShown from either the camelCase or the snake_case key, but writes only
 * the camelCase names.
 */
data class BriefCardDto(
    val id: String? = null,
    @SerializedName(value = "slotId", alternate = ["slot_id"]) val slotId: String? = null,
    val section: String? = null, val type: String? = null, val deeplink: String? = null,
    val importance: Int? = null, val title: String? = null, val body: String? = null,
    @SerializedName(value = "whyShown", alternate = ["why_shown"]) val whyShown: String? = null,
    val evidence: List<EvidenceDto>? = null,
    val freshness: String? = null,
    val confidence: Double? = null,
    val actions: List<BriefActionDto>? = null,
)
