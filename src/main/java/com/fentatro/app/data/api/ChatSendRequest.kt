/*
 * Models the chat send payload, whose field keys are set by Gson's SerializedName annotations.
 * Session id and visible message each go out under both a snake_case and a camelCase key. Unset
 * fields get defaults: attachments are built by chatRequestAttachments from the memory file id and
 * attachment name, and timezone comes from the device's default zone.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName
import java.util.TimeZone

/**
 * Default parameters are evaluated in order, so the compat keys, attachments and platform read
 * earlier constructor values; passing an explicit compat value breaks that copy.
 */
data class ChatSendRequest(
    @SerializedName("session_id") val sessionId: String?,
    @SerializedName("sessionId") val sessionIdCompat: String? = sessionId,
    val message: String,
    @SerializedName("visible_message") val visibleMessage: String? = null,
    @SerializedName("visibleMessage") val visibleMessageCompat: String? = visibleMessage,
    @SerializedName("web_enabled") val webEnabled: Boolean = false,
    val detailed: Boolean = false,
    val persona: String? = null,
    @SerializedName("private") val privateSession: Boolean? = null,
    val memoryFileId: String? = null,
    @SerializedName("attachment_name") val attachmentName: String? = null,
    val attachments: List<ChatRequestAttachment> = chatRequestAttachments(memoryFileId, attachmentName),
    val timezone: String = TimeZone.getDefault().id,
    val image: String? = null,
    @SerializedName("image_name") val imageName: String? = null,
    // Platform is only sent when the request carries no memory file references
    val platform: String? = if (memoryFileId.isNullOrBlank() && attachments.all { it.memoryFileId.isBlank() }) "android" else null
)
