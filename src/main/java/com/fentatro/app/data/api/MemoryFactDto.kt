/*
 * Holds one memory fact as read from the API: its text, an optional canonical form, category,
 * confirmation flag, timestamps, parent link, depth, confidence, source and status.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class MemoryFactDto(
    val id: String,
    val fact: String,
    val canonical: String? = null,
    val category: String?,
    val confirmed: Boolean = false,
    @SerializedName(value = "createdAt", alternate = ["created_at"])
    val createdAt: String?,
    @SerializedName(value = "updatedAt", alternate = ["updated_at"])
    val updatedAt: String? = null,
    @SerializedName(value = "parentId", alternate = ["parent_id"])
    val parentId: String? = null,
    val depth: Int? = null,
    val confidence: Double? = null,
    val source: String? = null,
    @SerializedName(value = "sourceId", alternate = ["source_id"])
    val sourceId: String? = null,
    val status: String? = null,
)
