/*
 * Upload result with every field nullable. The text_content key fills textContent, separate from
 * text.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class UploadResponse(
    val id: String?,
    val text: String?,
    @SerializedName("text_content") val textContent: String?,
    val filename: String?
)
