package com.fentatro.app.data.chat

import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository internal constructor(
    private val dao: ChatDao,
    private val tokenStore: TokenStore,
    private val gson: Gson,
) {
    private val sessionWriteMutex = Mutex()
    private val sessionsRefreshMutex = Mutex()
    private val ephemeralSessionIds = ConcurrentHashMap.newKeySet<String>()

    @Volatile
    private var lastSessionsRefreshNanos: Long? = null

    suspend fun refreshSessions() {
        sessionsRefreshMutex.withLock {
            refreshSessionsLocked(excludedLocalRecoverySessionIds = emptySet())
        }
    }

    // Fetches the remote session list and merges it into local storage, but only while the
    // session that was used for the fetch is still the active one.
    private suspend fun refreshSessionsLocked(excludedLocalRecoverySessionIds: Set<String>) {
        val expectedSession = tokenStore.currentSession()
        if (expectedSession.accessToken.isNullOrBlank()) return
        // Any fetch failure aborts the refresh and leaves local storage untouched.
        val remoteSessionsPage = runCatching { loadRemoteSessions(expectedSession) }.getOrNull() ?: return
        // The write lock is taken only after the network call, so a slow fetch doesn't hold up
        // writers.
        sessionWriteMutex.withLock {
            // Writes happen only if the active session still matches the one used for the fetch,
            // so results fetched before a sign-out or account switch are discarded.
            tokenStore.withMatchingActiveSession(expectedSession) {
                reconcileEphemeralSessionIds(
                    ephemeralSessionIds = ephemeralSessionIds,
                    publicSessionIds = remoteSessionsPage.publicSessionIds,
                    privateSessionIds = remoteSessionsPage.privateSessionIds,
                )
                // Private sessions are deleted with their messages before summaries are read, so
                // recovery can't bring them back.
                remoteSessionsPage.privateSessionIds.forEach { sessionId ->
                    dao.deleteSessionWithMessages(sessionId)
                }
                // A snapshot keeps recovery and merge on the same ephemeral ids if the concurrent
                // set changes meanwhile.
                val localEphemeralSessionIds = ephemeralSessionIds.toSet()
                val localSessionSummaries = dao.getMissingSessionSummaries(
                    userMessageLimit = 256,
                    candidateLimit = 320,
                )
                val recoveredLocalSessions = recoveredSessionsFromSummaries(
                    summaries = localSessionSummaries,
                    ephemeralSessionIds = localEphemeralSessionIds + excludedLocalRecoverySessionIds,
                )
                val localSessions = dao.getSessions()
                    .map { it.toDomain() }
                    .filterNot { session -> session.id in excludedLocalRecoverySessionIds }
                dao.replaceSessions(
                    mergeSessionsForRefresh(
                        localSessions = localSessions + recoveredLocalSessions,
                        sessionIdsWithMessages = dao.getMessageSessionIds().toSet(),
                        remoteSessions = remoteSessionsPage.sessions,
                        ephemeralSessionIds = localEphemeralSessionIds,
                        remoteSnapshotMayBeTruncated = remoteSessionsPage.mayBeTruncated,
                        remoteProjectIdPresentSessionIds = remoteSessionsPage.projectIdPresentSessionIds,
                        decodeAgentContext = { raw -> decodeAgentChatContext(gson, raw) },
                    ).map { session -> session.toRefreshEntity() },
                )
                // Set only after a successful merge; nanoTime is monotonic, so it is suitable for
                // measuring elapsed time.
                lastSessionsRefreshNanos = System.nanoTime()
            }
        }
    }
}
