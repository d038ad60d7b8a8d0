package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/** Bug/feedback submission. text, report and appVersion are required;
 * platform defaults to "android". */
data class FeedbackRequestDto(
    val text: String,
    val report: String,
    val platform: String = "android",
    @SerializedName("app_version") val appVersion: String,
)
