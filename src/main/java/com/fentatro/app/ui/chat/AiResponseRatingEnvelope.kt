package com.fentatro.app.ui.chat

import com.google.gson.annotations.SerializedName

/**
 * JSON envelope of an AI response rating, carried as feedback text.
 * A null [rating] with action "clear" removes the prior vote; Up/Down with
 * action "set" replaces it. [responseEvidence] carries only the response
 * SHA-256 and is left out for private chats.
 */
internal data class AiResponseRatingEnvelope(
    val type: String = "ai_response_rating",

    @SerializedName("schema_version")
    val schemaVersion: Int = 1,

    @SerializedName("message_id")
    val messageId: String,

    @SerializedName("client_message_id")
    val clientMessageId: String,

    @SerializedName("session_id")
    val sessionId: String?,

    @SerializedName("assistant_turn_index")
    val assistantTurnIndex: Int?,

    val rating: String?,

    val action: String,

    @SerializedName("private_chat")
    val privateChat: Boolean,

    @SerializedName("response_evidence")
    val responseEvidence: AiResponseRatingEvidence?
)
