/*
 * Turns server session DTOs into domain chat sessions, merging rows that share a resolved id.
 * resolvedSessionId gives the key, and toActivityMillis turns each row's timestamp into epoch
 * milliseconds so rows can be ranked newest first. The set helpers use the same key to collect ids
 * by project flag or private flag.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SessionDto
import com.fentatro.app.data.features.chatFeatureTransportPreview
import com.fentatro.app.domain.models.ChatSession
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val serverDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun List<SessionDto>.toChatSessions(): List<ChatSession> {
    // Rows with no non-blank sessionId or id are dropped before grouping.
    return mapNotNull { dto ->
        val sessionId = dto.resolvedSessionId() ?: return@mapNotNull null
        SessionEntry(
            sessionId = sessionId,
            dto = dto,
            updatedAt = toActivityMillis(dto.updatedAt),
        )
    }
        .groupBy { it.sessionId }
        .mapNotNull { (sessionId, candidates) ->
            if (candidates.any { it.dto.privateSession == true }) {
                return@mapNotNull null
            }
            // Equal timestamps fall back to the DTO id, descending, so the winner does not depend
            // on input order.
            val ordered = candidates
                .sortedWith(
                    compareByDescending<SessionEntry> { it.updatedAt }
                        .thenByDescending { it.dto.id ?: "" },
                )
            val newest = ordered.first()
            // Takes the newest row that reports a project id, and its value may itself be null.
            val projectId = ordered
                .firstOrNull { it.dto.projectIdPresent }
                ?.dto
                ?.projectId
            ChatSession(
                id = sessionId,
                title = ordered.firstNotNullOfOrNull { it.dto.title?.trim()?.ifBlank { null } }.orEmpty(),
                lastMessage = chatFeatureRemotePreview(
                    ordered.firstNotNullOfOrNull { it.dto.lastMessage?.trim()?.ifBlank { null } }.orEmpty(),
                ),
                updatedAt = newest.updatedAt,
                pinned = ordered.any { it.dto.pinned },
                projectId = projectId,
            )
        }
        .sortedWith(compareByDescending<ChatSession> { it.updatedAt }.thenBy { it.id })
}

internal fun chatFeatureRemotePreview(source: String): String {
    return chatFeatureTransportPreview(source)
}

internal fun chatFeatureRemoteSearchPreview(
    matchedRole: String?,
    source: String,
): String {
    return when {
        // The role is compared ignoring case, and a null role goes through the transport preview.
        matchedRole.equals("user", ignoreCase = true) || matchedRole.equals("system", ignoreCase = true) -> source
        else -> chatFeatureRemotePreview(source)
    }
}

internal fun List<SessionDto>.projectIdPresentSessionIds(): Set<String> {
    return asSequence()
        .filter { it.projectIdPresent }
        .mapNotNull { it.resolvedSessionId() }
        .toSet()
}

internal fun List<SessionDto>.privateSessionIds(): Set<String> {
    return asSequence()
        .filter { it.privateSession == true }
        .mapNotNull { it.resolvedSessionId() }
        .toSet()
}

internal fun List<SessionDto>.publicSessionIds(): Set<String> {
    // An id that is private in any row is excluded, even if other rows with that id are not
    // private.
    val privateIds = privateSessionIds()
    return asSequence()
        .mapNotNull { it.resolvedSessionId() }
        .filterNot { it in privateIds }
        .toSet()
}

internal fun SessionDto.resolvedSessionId(): String? {
    return sessionId?.trim()?.ifBlank { null }
        ?: id?.trim()?.ifBlank { null }
}

private fun toActivityMillis(value: String?): Long {
    val normalized = value?.trim().orEmpty()
    // For example, 1700000000 becomes 1700000000000, and 1700000000000 is kept as is.
    normalized.toLongOrNull()?.let { raw ->
        // Small positive numbers are epoch seconds, larger ones already milliseconds.
        return if (raw in 1L..9_999_999_999L) raw * 1000L else raw
    }
    // Tries an ISO instant first, then the server pattern read as UTC; blank or unparseable text
    // gives 0, which sorts last.
    return runCatching { Instant.parse(normalized).toEpochMilli() }
        .recoverCatching {
            LocalDateTime.parse(normalized, serverDateTimeFormatter).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
        .getOrDefault(0L)
}
