/*
 * Bundles a session ID with its session DTO and update time, and overrides toString to print them.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SessionDto

internal data class SessionEntry(
    val sessionId: String,
    val dto: SessionDto,
    val updatedAt: Long
) {
    override fun toString(): String =
        "SessionEntry(sessionId=" + sessionId + "" + dto + ", updatedAt=" + updatedAt + ")"
}
