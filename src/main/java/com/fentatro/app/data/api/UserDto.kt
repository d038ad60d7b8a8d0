/*
 * Holds a user record read by Gson, accepting both snake_case and camelCase keys for two fields.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class UserDto(
    val id: String?,
    val email: String?,
    @SerializedName(value = "displayName", alternate = ["display_name"]) val displayName: String?,
    @SerializedName(value = "avatar_url", alternate = ["avatarUrl"]) val avatarUrl: String? = null
)
