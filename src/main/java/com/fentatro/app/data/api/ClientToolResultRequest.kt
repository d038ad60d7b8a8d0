/*
 * Sends a tool call's result for a session back, tagged with the platform.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * Compat ids default to the primary ids, so both key spellings carry identical values.
 */
data class ClientToolResultRequest(
    @SerializedName("tool_call_id") val toolCallId: String,
    @SerializedName("session_id") val sessionId: String,
    val result: Map<String, Any?>,
    // Compatibility aliases only.
    @SerializedName("toolCallId") val toolCallIdCompat: String = toolCallId,
    @SerializedName("sessionId") val sessionIdCompat: String = sessionId,
    val platform: String = "android"
)
