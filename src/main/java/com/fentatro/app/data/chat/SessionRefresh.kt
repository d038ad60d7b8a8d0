package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.api.SessionDto
import com.fentatro.app.data.api.SessionsResponseDto
import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.data.chat.entities.MissingChatSessionSummary
import com.fentatro.app.domain.models.ChatSession

/**
 * Whether a stamp taken at [lastNanos] is younger than [maxAgeMillis] at [nowNanos]. No stamp is
 * never fresh.
 */
internal fun isRefreshFresh(lastNanos: Long?, nowNanos: Long, maxAgeMillis: Long): Boolean {
    if (lastNanos == null) return false
    val elapsedNanos = nowNanos - lastNanos
    return elapsedNanos in 0 until maxAgeMillis * 1_000_000L
}

internal fun toRemoteSessionsPage(response: SessionsResponseDto, mayBeTruncated: Boolean): RemoteSessionsPage =
    RemoteSessionsPage(
        sessions = response.sessions.toChatSessions(),
        projectIdPresentSessionIds = response.sessions.projectIdPresentSessionIds(),
        privateSessionIds = response.sessions.privateSessionIds(),
        publicSessionIds = response.sessions.publicSessionIds(),
        mayBeTruncated = mayBeTruncated,
    )

/**
 * Reads pages of [pageLimit] sessions until a short page, at most [maxPages] of them. Null when
 * [isStillActive] says the account changed between pages. A run that stopped at the page cap may
 * have missed sessions.
 */
internal suspend fun collectRemoteSessionPages(
    pageLimit: Int,
    maxPages: Int,
    isStillActive: suspend () -> Boolean,
    fetchPage: suspend (limit: Int, offset: Int) -> SessionsResponseDto,
): CollectedSessionPages? {
    val sessions = mutableListOf<SessionDto>()
    for (page in 0 until maxPages) {
        if (!isStillActive()) return null
        val response = fetchPage(pageLimit, page * pageLimit)
        if (!isStillActive()) return null
        sessions += response.sessions
        if (response.sessions.size < pageLimit) {
            return CollectedSessionPages(SessionsResponseDto(sessions), mayBeTruncated = false)
        }
    }
    return CollectedSessionPages(SessionsResponseDto(sessions), mayBeTruncated = true)
}

/**
 * Adds the sessions of the unpaged [recoveryResponse] to the collected pages. The listing still
 * counts as possibly truncated.
 */
internal fun recoverTruncatedSessionPages(
    collected: CollectedSessionPages,
    recoveryResponse: SessionsResponseDto,
): CollectedSessionPages =
    CollectedSessionPages(
        response = SessionsResponseDto(collected.response.sessions + recoveryResponse.sessions),
        mayBeTruncated = true,
    )

/** Sessions the server lists as public are no longer ephemeral; private ones are. */
internal fun reconcileEphemeralSessionIds(
    ephemeralSessionIds: MutableSet<String>,
    publicSessionIds: Set<String>,
    privateSessionIds: Set<String>,
) {
    ephemeralSessionIds.removeAll(publicSessionIds)
    ephemeralSessionIds.addAll(privateSessionIds)
}

/**
 * Sessions for stored messages whose session row is missing, titled by their first user message.
 */
internal fun recoveredSessionsFromSummaries(
    summaries: List<MissingChatSessionSummary>,
    ephemeralSessionIds: Set<String>,
): List<ChatSession> =
    summaries.mapNotNull { summary ->
        val sessionId = summary.sessionId?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
        if (sessionId in ephemeralSessionIds) return@mapNotNull null
        ChatSession(
            id = sessionId,
            title = summary.firstUserText?.trim().orEmpty().ifBlank { "Чат" },
            lastMessage = summary.latestPreview?.trim().orEmpty(),
            updatedAt = summary.updatedAt,
        )
    }.distinctBy { it.id }

/**
 * The server list wins for title, preview, time and pin; the project comes from the server only
 * where it sent the field. Branch and agent fields stay local. Sessions only the device knows are
 * kept when they have messages or the server list may be incomplete. Ephemeral sessions are left
 * out.
 */
internal fun mergeSessionsForRefresh(
    localSessions: List<ChatSession>,
    sessionIdsWithMessages: Set<String>,
    remoteSessions: List<ChatSession>,
    ephemeralSessionIds: Set<String>,
    remoteSnapshotMayBeTruncated: Boolean,
    remoteProjectIdPresentSessionIds: Set<String>,
    decodeAgentContext: (String?) -> AgentChatContext?,
): List<ChatSession> {
    val localById = localSessions.associateBy { it.id }
    val remoteIds = remoteSessions.mapTo(HashSet()) { it.id }
    val merged = remoteSessions
        .filterNot { it.id in ephemeralSessionIds }
        .map { remote ->
            val local = localById[remote.id]
            val session = remote.copy(
                title = remote.title.ifBlank { local?.title.orEmpty() },
                lastMessage = remote.lastMessage.ifBlank { local?.lastMessage.orEmpty() },
                projectId = if (remote.id in remoteProjectIdPresentSessionIds) remote.projectId else local?.projectId,
                parentSessionId = local?.parentSessionId,
                branchedFromMessageId = local?.branchedFromMessageId,
                pendingBranchContext = local?.pendingBranchContext,
                agentContextJson = local?.agentContextJson,
            )
            session.withSafeAgentDiscussionPresentation(decodeAgentContext(session.agentContextJson))
        }
    val localOnly = localSessions
        .filter { it.id !in remoteIds && it.id !in ephemeralSessionIds }
        .filter { remoteSnapshotMayBeTruncated || it.id in sessionIdsWithMessages }
    return (merged + localOnly)
        .distinctBy { it.id }
        .sortedWith(compareByDescending<ChatSession> { it.pinned }.thenByDescending { it.updatedAt })
}

internal fun ChatSession.toRefreshEntity(): ChatSessionEntity = ChatSessionEntity(
    id = id,
    title = title,
    lastMessage = lastMessage,
    updatedAt = updatedAt,
    pinned = pinned,
    projectId = projectId,
    parentSessionId = parentSessionId,
    branchedFromMessageId = branchedFromMessageId,
    pendingBranchContext = pendingBranchContext,
    agentContextJson = agentContextJson,
)

/** The trimmed title; a blank one is refused. */
internal fun String.validatedSessionTitle(): String {
    val title = trim()
    require(title.isNotEmpty()) { "Название чата не может быть пустым" }
    return title
}
