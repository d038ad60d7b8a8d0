/*
 * Holds a shared chat link for Gson to read or write. Every field is nullable. Three fields also
 * accept a snake_case JSON key when read.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class SharedChatLinkDto(
    @SerializedName(value = "sessionId", alternate = ["session_id"])
    val sessionId: String? = null,
    val title: String? = null,
    val token: String? = null,
    val url: String? = null,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String? = null,
    @SerializedName(value = "expiresAt", alternate = ["expires_at"])
    val expiresAt: String? = null
)
