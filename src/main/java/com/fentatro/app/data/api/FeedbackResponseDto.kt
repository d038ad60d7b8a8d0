/*
 * Wraps the stored feedback entry plus the server's email_delivered flag.
 */
package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

data class FeedbackResponseDto(
    val feedback: FeedbackItemDto,
    @SerializedName("email_delivered") val emailDelivered: Boolean,
)
