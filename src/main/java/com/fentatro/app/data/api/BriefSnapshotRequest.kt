package com.fentatro.app.data.api

import com.google.gson.annotations.SerializedName

/** Тело запроса со снимком данных с устройства. */
data class BriefSnapshotRequest(
    val gmail: List<BriefSnapshotGmailItem>,
    val calendar: List<BriefSnapshotCalendarEvent>,
    val health: BriefSnapshotHealth,
    @SerializedName("client_version") val clientVersion: String,
)
