package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

// Fields are read in snake_case (e.g. project_id); camelCase and other spellings are accepted as alternates.
data class SessionDto(
    val id: String? = null,
    @SerializedName(value = "session_id", alternate = ["sessionId"]) val sessionId: String? = null,
    @SerializedName(value = "title", alternate = ["session_title", "sessionTitle"]) val title: String? = null,
    @SerializedName(value = "last_message", alternate = ["lastMessage", "preview", "content", "body", "text"]) val lastMessage: String? = null,
    @SerializedName(value = "updated_at", alternate = ["updatedAt", "created_at", "createdAt", "ts"]) val updatedAt: String? = null,
    val model: String? = null,
    val pinned: Boolean = false,
    @SerializedName(value = "project_id", alternate = ["projectId"]) val projectId: String? = null,
    // Whether the project id key was present in the JSON at all (present + null vs absent).
    // Set by [SessionsResponseDtoJsonAdapter] from the raw JSON shape.
    @Transient
    val projectIdPresent: Boolean = projectId != null,
    @SerializedName(value = "private", alternate = ["is_private", "isPrivate", "private_session", "privateSession"]) val privateSession: Boolean? = null,
)
