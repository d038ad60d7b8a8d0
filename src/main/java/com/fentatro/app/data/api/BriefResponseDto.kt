/*
 * Gson-mapped brief response in which every field is nullable or defaulted, so a sparse body still
 * maps.
 */
package com.fentatro.app.data.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class BriefResponseDto(
    val brief: JsonElement? = null,
    val message: String? = null,
    @SerializedName("briefId") val briefId: String? = null,
    @SerializedName("generatedAtISO") val generatedAtISO: String? = null,
    @SerializedName("generated_at") val generatedAt: String? = null,
    val localDate: String? = null,
    val quietDay: Boolean = false,
    val cards: List<BriefCardDto>? = null,
    val sections: List<BriefSectionGroupDto>? = null,
)
