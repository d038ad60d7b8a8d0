/*
 * A shared session link whose creation and expiry times may be null.
 */
package com.fentatro.app.domain.models

data class SharedChatLink(
    val sessionId: String,
    val title: String,
    val token: String,
    val url: String,
    val createdAt: Long?,
    val expiresAt: Long?
)
