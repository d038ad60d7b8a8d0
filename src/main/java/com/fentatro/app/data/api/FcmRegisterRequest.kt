/*
 * Carries a push token for registration, with platform defaulting to "android".
 */
package com.fentatro.app.data.api

data class FcmRegisterRequest(
    val token: String,
    val platform: String = "android",
)
