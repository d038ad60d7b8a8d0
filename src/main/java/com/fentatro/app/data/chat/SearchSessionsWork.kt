/*
 * Searches chat sessions by running three lookups in parallel: a remote search, the stored
 * sessions and recent messages. Session titles, last messages and individual messages are scored
 * locally against the query. Each session's decoded agent context shapes how its titles and
 * messages are presented. Remote hits are rescored the same way before all candidates are merged.
 * One best hit is kept per session, ranked by score and then recency, and capped at 60. A remote
 * failure is raised only when nothing at all was found.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchSessionsWork(query: String, repository: ChatRepository): List<SearchResult> {
    // The query is capped at 128 characters after trimming, and a blank query returns before any
    // lookup starts.
    val normalized = query.trim().take(128)
    if (normalized.isBlank()) return emptyList()

    // All three lookups start before anything is awaited, so they overlap; the remote outcome is a
    // Result whose failure is held until the end.
    val remoteResultDeferred = async {
        repository.searchRemoteSessions(normalized)
    }
    val sessionEntitiesDeferred = async { repository.loadSessionsForSearch() }
    val messageEntitiesDeferred = async { loadRecentMessagesForSearch(repository) }

    val sessionEntities = sessionEntitiesDeferred.await()
    val sessionAgentContexts = sessionEntities.associate { session ->
        session.id to decodeAgentChatContext(repository.gson, session.agentContextJson)
    }
    // Only sessions whose agent context decoded to non-null need their first user message id.
    val contextSessionIds = sessionAgentContexts
        .filterValues { it != null }
        .keys
        .toList()
    // First user message id per session that has an agent context.
    val firstUserMessageIds = if (contextSessionIds.isEmpty()) {
        emptyMap<String, String>()
    } else {
        // The DAO is queried only when at least one session has a context.
        repository.dao.getFirstUserMessageIds(contextSessionIds).associate { it.sessionId to it.messageId }
    }
    val sessions = sessionEntities.map { entity ->
        entity.toDomain().withSafeAgentDiscussionPresentation(sessionAgentContexts[entity.id])
    }
    val sessionMap = sessions.associateBy { it.id }

    // Collect every plausible match (score > 0) by session title and last message.
    val localResults = sessions.mapNotNull { session ->
        val score = smartSearchScore(normalized, session.title, session.lastMessage)
        // A score of zero or below drops the session from the title and last-message layer.
        if (score <= 0) {
            null
        } else {
            score to SearchResult(
                sessionId = session.id,
                title = session.title.ifBlank { "Чат" },
                snippet = session.lastMessage,
                matchedRole = if (normalizeSearchText(session.title).contains(normalizeSearchText(normalized))) "Название" else "Последнее сообщение",
                createdAt = session.updatedAt,
            )
        }
    }.toMutableList()
    val messages = messageEntitiesDeferred.await()
    messages.forEach { message ->
        val sessionId = message.sessionId ?: return@forEach
        val session = sessionMap[sessionId] ?: return@forEach
        // Each message is restored on its own, with its session's context, and single() requires
        // exactly one message back.
        val domain = restoreLegacyAgentDiscussionMessages(
            messages = listOf(message.toDomain()),
            context = sessionAgentContexts[sessionId],
            sessionFirstUserMessageId = firstUserMessageIds[sessionId],
        ).single()
        // For assistant replies, the rendered video link is removed before the presentation text
        // is built, and that text is both scored and shown.
        val content = if (domain.role == ChatMessage.Role.Assistant) {
            domain.copy(content = domain.content.withoutRenderedGeneratedVideoLink(domain.videoUrl)).chatFeaturePresentationText()
        } else {
            domain.content
        }
        // The session title is scored together with the message, so a title match also lifts that
        // session's messages.
        val score = smartSearchScore(normalized, session.title, content)
        if (score > 0) {
            localResults += score to SearchResult(
                sessionId = sessionId,
                title = session.title.ifBlank { "Чат" },
                snippet = content,
                matchedRole = if (domain.role == ChatMessage.Role.User) "Вы" else "Ассистент",
                createdAt = domain.createdAt,
            )
        }
    }

    val remoteResult = remoteResultDeferred.await()
    // A remote failure counts as no hits here, while the error stays in remoteResult.
    val remote = remoteResult.getOrElse { emptyList() }
        .map { (result, content) ->
            val safeResult = result.copy(
                title = safeAgentDiscussionTitle(result.title, sessionAgentContexts[result.sessionId]),
                snippet = safeAgentDiscussionSearchPreview(result.snippet, sessionAgentContexts[result.sessionId]),
            )
            // The remote score is recomputed from the raw content and the sanitized title. For
            // example, a local score of 5 and a remote score of 8 for the same session keep the
            // remote hit.
            smartSearchScore(normalized, safeResult.title, content) to safeResult
        }

    // Keep the single best layer per session, then order by score and take the
    // top 60. This runs after local and remote scoring, so relevance wins.
    val finalResults = (remote + localResults)
        .filter { it.first > 0 }
        .groupBy { it.second.sessionId }
        .mapNotNull { (_, scored) ->
            scored.maxWithOrNull(compareBy<Pair<Int, SearchResult>> { it.first }.thenBy { it.second.createdAt })
        }
        .sortedWith(compareByDescending<Pair<Int, SearchResult>> { it.first }.thenByDescending { it.second.createdAt })
        .take(60)
        .map { it.second }
    if (finalResults.isNotEmpty()) return finalResults
    // The remote error is rethrown only when neither layer produced a hit.
    remoteResult.exceptionOrNull()?.let { throw it }
    return emptyList()

}
