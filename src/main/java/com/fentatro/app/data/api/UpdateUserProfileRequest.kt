/*
 * Profile update payload. The text fields may be null, but both lists are required.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class UpdateUserProfileRequest(
    val name: String?,
    val city: String?,
    val context: String?,
    val interests: List<String>,
    @SerializedName("custom_topics")
    val customTopics: List<String>
)
