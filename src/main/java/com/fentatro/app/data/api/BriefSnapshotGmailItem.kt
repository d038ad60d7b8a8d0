package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/** Обзор почты в [BriefSnapshotRequest]; тела писем не передаём. */
data class BriefSnapshotGmailItem(
    val id: String,
    val subject: String? = null,
    val from: String? = null,
    val snippet: String? = null,
    @SerializedName("received_at") val receivedAt: String? = null,
    val threadId: String? = null,
    val unread: Boolean? = null,
)
