package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/** Server echoes filename + mime + size + extracted text + creation
 * timestamp. */
data class FileDto(
    val id: String,
    val filename: String,
    @SerializedName("mime_type") val mimeType: String?,
    @SerializedName("size_bytes") val sizeBytes: Long?,
    @SerializedName("text_content") val textContent: String?,
    @SerializedName("created_at") val createdAt: String?,
)
