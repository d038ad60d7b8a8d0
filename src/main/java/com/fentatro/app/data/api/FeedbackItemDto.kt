/*
 * One server-returned feedback entry; Gson maps snake_case app_version and created_at keys to
 * camelCase properties.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class FeedbackItemDto(
    val id: String,
    val text: String,
    val report: String,
    val platform: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("created_at") val createdAt: String,
    val status: String,
)
