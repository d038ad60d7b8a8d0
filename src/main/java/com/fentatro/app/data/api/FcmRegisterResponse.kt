package com.fentatro.app.data.api

/** Server-side row metadata for a stored FCM device token. */
data class FcmRegisterResponse(
    val ok: Boolean,
    val id: Int? = null,
    val platform: String? = null,
)
