package com.fentatro.app.data.api

/**
 * One-time code that lets the browser start a mail OAuth flow for the signed-in account.
 */
data class LaunchCodeResponse(
    val code: String,
)
