/*
 * Defines the JSON body stored in the feedback report field. Gson writes snake_case keys through
 * SerializedName, and type and schema_version default to fixed values, so callers do not set them.
 */
package com.fentatro.app.ui.chat

import com.google.gson.annotations.SerializedName

internal data class AiResponseReportEnvelope(
    val type: String = "ai_response_report",
    @SerializedName("schema_version") val schemaVersion: Int = 1,
    @SerializedName("message_id") val messageId: String?,
    @SerializedName("session_id") val sessionId: String?,
    val reason: String,
    @SerializedName("reason_label") val reasonLabel: String?,
    @SerializedName("private_chat") val privateChat: Boolean,
    val comment: String?,
    @SerializedName("response_evidence") val responseEvidence: AiResponseEvidence?,
)
