package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SharedChatLinkDto
import com.fentatro.app.domain.models.SharedChatLink

/**
 * The server reply as a link. Session id and title fall back to [fallbackSessionId] and
 * [fallbackTitle]; a reply without session id or url throws.
 */
internal fun SharedChatLinkDto.toDomain(
    fallbackSessionId: String? = null,
    fallbackTitle: String? = null,
): SharedChatLink {
    val linkSessionId = sessionId?.takeIf(String::isNotBlank) ?: requireNotNull(fallbackSessionId?.takeIf(String::isNotBlank))
    val linkUrl = requireNotNull(url?.takeIf(String::isNotBlank))
    return SharedChatLink(
        sessionId = linkSessionId,
        title = title?.takeIf(String::isNotBlank) ?: fallbackTitle?.takeIf(String::isNotBlank) ?: "Чат",
        token = token.orEmpty(),
        url = linkUrl,
        createdAt = createdAt?.takeIf(String::isNotBlank)?.let(::toEpochMillis),
        expiresAt = expiresAt?.takeIf(String::isNotBlank)?.let(::toEpochMillis),
    )
}

/** The time a link is sorted by: its creation, else its expiry, else zero. */
internal val SharedChatLink.relevantAt: Long
    get() = createdAt ?: expiresAt ?: 0L
