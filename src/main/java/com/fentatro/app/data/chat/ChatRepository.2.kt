package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.GenerationJobDto
import com.fentatro.app.data.api.parseGenerationJobPayload
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore,
    private val hiddenMediaStore: HiddenMediaStore,
    private val mediaTrashStore: MediaTrashStore,
) {
    suspend fun getAgentChatContext(sessionId: String): AgentChatContext? {
        // Ephemeral sessions never read stored agent context.
        if (isSessionEphemeral(sessionId)) return null
        return decodeAgentChatContext(gson, dao.getSession(sessionId)?.agentContextJson)
    }
    private val lastHistoryRefreshNanos = ConcurrentHashMap<String, Long>()

    private val historyRefreshMutex = Mutex()

    private val ephemeralSessionIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Registers [sessionIds] as ephemeral chat sessions.
     */
    fun markSessionEphemeral(vararg sessionIds: String) {
        // Blank ids are skipped, matching isSessionEphemeral, which treats blank as not ephemeral.
        sessionIds.asSequence().filter { it.isNotBlank() }.forEach(ephemeralSessionIds::add)
    }

    /** Whether [sessionId] was marked ephemeral. */
    fun isSessionEphemeral(sessionId: String?): Boolean =
        !sessionId.isNullOrBlank() && sessionId in ephemeralSessionIds

    fun removeHiddenMedia(messages: List<ChatMessage>): List<ChatMessage> =
        messages.withHiddenMediaRemoved(hiddenMediaStore.current(), mediaTrashStore.current())

    suspend fun getGenerationJob(jobId: String, expectedSession: AuthSessionSnapshot): GenerationJobDto? =
        api.getGenerationJob(jobId, AuthSessionTag(expectedSession.epoch)).parseGenerationJobPayload()

    suspend fun fetchSessionHistory(sessionId: String): List<ChatHistoryMessage>? {
        val session = tokenStore.currentSession()
        // Without an access token no request is made.
        if (session.accessToken.isNullOrBlank()) return null
        return fetchSessionHistory(sessionId, session)
    }

    suspend fun fetchSessionHistory(
        sessionId: String,
        expectedSession: AuthSessionSnapshot,
    ): List<ChatHistoryMessage>? {
        if (expectedSession.accessToken.isNullOrBlank()) return null
        // The request carries the epoch of the session the caller expected, not whichever session
        // is current.
        val tag = AuthSessionTag(expectedSession.epoch)
        val response = api.sessionMessages(sessionId, null, tag)
        // Any non-2xx reply collapses to null.
        return if (response.isSuccessful) {
            response.body()?.parseSessionHistory()
        } else {
            null
        }
    }

    suspend fun fetchSessionHistoryForRecovery(
        sessionId: String,
        expectedSession: AuthSessionSnapshot,
    ): List<ChatHistoryMessage>? {
        if (expectedSession.accessToken.isNullOrBlank()) return null
        val tag = AuthSessionTag(expectedSession.epoch)
        val response = api.sessionMessages(sessionId, null, tag)
        // Unlike fetchSessionHistory, a non-2xx reply throws HttpException here, so recovery can
        // tell a failed request apart from a missing body or token, which both give null.
        if (!response.isSuccessful) throw HttpException(response)
        return response.body()?.parseSessionHistory()
    }

    /**
     * Refreshes cached session history only when the last refresh is older than
     * [maxAgeMillis].
     *
     * Ephemeral sessions return immediately.
     */
    suspend fun refreshSessionHistoryIfStale(sessionId: String, maxAgeMillis: Long = 15_000L) {
        if (isSessionEphemeral(sessionId)) return
        // nanoTime is monotonic, so wall-clock changes cannot make a refresh look fresh or stale.
        val now = System.nanoTime()
        if (isRefreshFresh(lastHistoryRefreshNanos[sessionId], now, maxAgeMillis)) return
        // One mutex covers all sessions, so refreshes run one at a time. The freshness check is
        // repeated with a new timestamp after locking, so callers that waited while another
        // refreshed the same session return without fetching again.
        historyRefreshMutex.withLock {
            val confirmNow = System.nanoTime()
            if (isRefreshFresh(lastHistoryRefreshNanos[sessionId], confirmNow, maxAgeMillis)) return
            refreshSessionHistory(sessionId)
        }
    }

}
