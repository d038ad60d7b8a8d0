/*
 * Holds a user profile parsed by Gson, with interests and custom topics as string lists.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/**
 * customTopics and avatarUrl also accept camelCase keys, besides their snake_case names.
 */
data class UserProfileDto(
    val id: String? = null,
    val email: String? = null,
    val name: String? = null,
    val city: String? = null,
    val context: String? = null,
    val interests: List<String>? = emptyList(),
    @SerializedName(value = "custom_topics", alternate = ["customTopics"]) val customTopics: List<String>? = emptyList(),
    @SerializedName(value = "avatar_url", alternate = ["avatarUrl"]) val avatarUrl: String? = null
)
