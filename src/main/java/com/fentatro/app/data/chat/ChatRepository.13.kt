package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ClientToolResultRequest
import com.fentatro.app.data.api.UploadResponse
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.domain.models.SearchResult
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val tokenStore: TokenStore,
) {
    @Volatile
    private var lastCleanupNanos: Long? = null

    @Volatile
    private var lastSessionsRefreshNanos: Long? = null

    private val sessionWriteMutex = Mutex()
    private val messageWriteMutex = Mutex()
    private val cleanupMutex = Mutex()

    private val ephemeralSessionIds = ConcurrentHashMap.newKeySet<String>()
    private val lastHistoryRefreshNanos = ConcurrentHashMap<String, Long>()

    suspend fun searchSessions(query: String): List<SearchResult> =
        withContext(Dispatchers.Default) {
            dao.searchSessions(query).map { row ->
                SearchResult(
                    sessionId = row.sessionId,
                    title = row.title,
                    pageUrl = row.pageUrl,
                    messageId = row.messageId,
                    snippet = buildSnippet(row.content, query),
                )
            }
        }

    suspend fun upload(
        bytes: ByteArray,
        filename: String,
        mediaType: String,
        expectedSession: AuthSessionSnapshot,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): UploadResponse {
        val body = ProgressRequestBody(bytes, mediaType, onProgress)
        val part = MultipartBody.Part.createFormData("file", filename, body)
        // The request is tagged with the epoch of the session the caller expected.
        return api.upload(part, AuthSessionTag(expectedSession.epoch))
    }

    suspend fun postToolResult(
        toolCallId: String,
        sessionId: String,
        result: Map<String, Any?>,
        expectedSession: AuthSessionSnapshot,
    ) {
        api.postToolResult(
            ClientToolResultRequest(toolCallId, sessionId, result),
            AuthSessionTag(expectedSession.epoch),
        )
    }

    suspend fun cleanupBlankMessages(protectedMessageIds: Set<String> = emptySet()) {
        // An empty set takes the unfiltered delete; otherwise every id in the set is spared.
        if (protectedMessageIds.isEmpty()) {
            dao.deleteBlankAssistantMessages()
        } else {
            dao.deleteBlankAssistantMessagesExcept(protectedMessageIds.toList())
        }
        // Direct calls also stamp, which postpones the next cleanupBlankMessagesIfStale run.
        lastCleanupNanos = System.nanoTime()
    }

    suspend fun cleanupBlankMessagesIfStale(
        maxAgeMillis: Long = 60_000L,
        protectedMessageIds: Set<String> = emptySet(),
    ) {
        // Unlocked fast path: reads the volatile stamp so callers inside the window skip the mutex
        // entirely.
        if (isRefreshFresh(lastCleanupNanos, System.nanoTime(), maxAgeMillis)) return
        cleanupMutex.withLock {
            // Re-check under the lock so concurrent callers run the cleanup only once.
            val nowNanos = System.nanoTime()
            if (isRefreshFresh(lastCleanupNanos, nowNanos, maxAgeMillis)) return@withLock
            // Stamped before the delete runs, so a failed cleanup is not retried until
            // maxAgeMillis passes again.
            lastCleanupNanos = nowNanos
            cleanupBlankMessages(protectedMessageIds)
        }
    }

    suspend fun clearLocal() {
        // The two mutexes are taken one after the other, never nested, so messages are gone before
        // sessions are cleared.
        messageWriteMutex.withLock { dao.clearMessages() }
        sessionWriteMutex.withLock { dao.clearSessions() }
        ephemeralSessionIds.clear()
        lastHistoryRefreshNanos.clear()
        // Cached timestamps are dropped with the data so they do not outlive what was cleared.
        lastSessionsRefreshNanos = null
        lastCleanupNanos = null
    }

    private suspend fun hasActiveAccount(): Boolean =
        !tokenStore.currentAccessToken().isNullOrBlank()

    /**
     * Throws IllegalStateException when the current session has a null or blank access token.
     */
    private suspend fun requireActiveSession(): AuthSessionSnapshot =
        tokenStore.currentSession().also { session ->
            if (session.accessToken.isNullOrBlank()) error("No active account")
        }

    private companion object {
        val PAGINATION_UNSUPPORTED_STATUS_CODES: Set<Int> = emptySet()
    }
}
