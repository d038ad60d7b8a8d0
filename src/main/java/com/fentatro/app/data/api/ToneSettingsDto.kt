package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

// ── Tone settings ──────────────────────────────────────────────────────────

data class ToneSettingsDto(
    @SerializedName("tone_profile")
    val toneProfile: String? = "helpful",
    @SerializedName("tone_custom_who_you")
    val toneCustomWhoYou: String? = null,
    @SerializedName("tone_custom_who_user")
    val toneCustomWhoUser: String? = null,
    @SerializedName("tone_custom_how_reply")
    val toneCustomHowReply: String? = null,
    @SerializedName("search_mode")
    val searchMode: String? = null,
    // Same setting read from the camelCase key.
    @SerializedName("searchMode")
    val searchModeCamelCase: String? = null
)
