/*
 * Payload for editing a memory fact. The canonical value defaults to the fact text itself.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class UpdateMemoryFactRequest(
    val fact: String,
    val canonical: String = fact,
    val category: String? = null,
    val status: String? = null,
    @SerializedName("parent_id")
    val parentId: String? = null
)
