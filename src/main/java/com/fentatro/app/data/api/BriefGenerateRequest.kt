/*
 * Builds a request in which city, interests, integrations, facts, weights and brief type are
 * required, while open loops default to empty and the daily question to null.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * engagement_weights is the only key Gson writes in snake_case; the other annotated names match
 * their property names.
 */
data class BriefGenerateRequest(
    val city: String, val interests: List<String>, val integrations: List<String>,
    @SerializedName("topFacts") val topFacts: List<String>,
    @SerializedName("engagement_weights") val engagementWeights: Map<String, Double>,
    @SerializedName("briefType") val briefType: String,
    @SerializedName("openLoops") val openLoops: List<BriefOpenLoopRef> = emptyList(),
    @SerializedName("dailyQuestion") val dailyQuestion: String? = null,
)
