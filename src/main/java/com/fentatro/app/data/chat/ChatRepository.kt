package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.chat.entities.ChatMessageEntityDomainCache
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.ChatSession
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val sseClient: ChatSseClient,
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore,
    private val uploadedMediaStore: UploadedMediaStore,
    private val hiddenMediaStore: HiddenMediaStore,
    private val mediaTrashStore: MediaTrashStore,
) {
    private companion object {
        const val AUTOMATIC_CLEANUP_MAX_AGE_MILLIS = 60000L
        const val AUTOMATIC_HISTORY_REFRESH_MAX_AGE_MILLIS = 15000L
        const val AUTOMATIC_SESSIONS_REFRESH_MAX_AGE_MILLIS = 15000L
        const val LOCAL_SESSION_RECOVERY_LIMIT = 256
        const val LOCAL_SESSION_RECOVERY_TEXT_LIMIT = 320
        /**
         * Remote listing stops after 20 pages of 50, so at most 1000 sessions are fetched.
         */
        const val REMOTE_SESSIONS_MAX_PAGES = 20
        const val REMOTE_SESSIONS_PAGE_LIMIT = 50

        // Status codes for which the server does not support paginated listing.
        val PAGINATION_UNSUPPORTED_STATUS_CODES = setOf(400, 422)
    }

    /**
     * Null means no cleanup has run yet. Volatile makes writes visible to other threads without
     * taking a lock.
     */
    @Volatile
    private var lastCleanupNanos: Long? = null

    @Volatile
    private var lastSessionsRefreshNanos: Long? = null

    private val sessionWriteMutex = Mutex()
    private val messageWriteMutex = Mutex()
    private val sessionsRefreshMutex = Mutex()
    private val historyRefreshMutex = Mutex()
    private val cleanupMutex = Mutex()
    private val ephemeralSessionIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Refresh times are kept per session id, so one session's refresh does not delay another's.
     */
    private val lastHistoryRefreshNanos = ConcurrentHashMap<String, Long>()

    fun observeSessions(): Flow<List<ChatSession>> {
        return dao.observeSessions()
            .map { entities ->
                entities.map { entity ->
                    withSafeAgentDiscussionPresentation(
                        entity.toDomain(),
                        decodeAgentChatContext(gson, entity.agentContextJson),
                    )
                }
            }
            .flowOn(Dispatchers.Default)
    }

    fun observeMessages(sessionId: String?): Flow<List<ChatMessage>> {
        // Entities are converted through a cache so unchanged rows are not re-mapped on every emission.
        val messages = flow {
            // Each collection creates its own cache, so separate collectors never share mapped
            // rows.
            val cache = ChatMessageEntityDomainCache()
            dao.observeMessages(sessionId).collect { entities ->
                emit(cache.toDomain(entities))
            }
        }
        // Re-emits whenever messages, hidden URLs or trash entries change, but only after all
        // three have emitted once.
        val visibleMessages = combine(
            messages,
            hiddenMediaStore.urls,
            mediaTrashStore.entries,
        ) { currentMessages, hiddenUrls, trashEntries ->
            withHiddenMediaRemoved(currentMessages, hiddenUrls, trashEntries)
        }
        // With no session id there is no session row to read a context from, so legacy restoration
        // is skipped.
        if (sessionId == null) return visibleMessages.flowOn(Dispatchers.Default)

        return visibleMessages
            .combine(dao.observeSession(sessionId)) { currentMessages, sessionEntity ->
                restoreLegacyAgentDiscussionMessages(
                    currentMessages,
                    decodeAgentChatContext(gson, sessionEntity?.agentContextJson),
                )
            }
            .flowOn(Dispatchers.Default)
    }

    suspend fun getLocalMessages(sessionId: String): List<ChatMessage> {
        val messages = dao.getMessages(sessionId).map { it.toDomain() }
        val context = decodeAgentChatContext(gson, dao.getSession(sessionId)?.agentContextJson)
        // Restoration runs before filtering here, so restored messages are filtered as well.
        return withHiddenMediaRemoved(
            restoreLegacyAgentDiscussionMessages(messages, context),
            hiddenMediaStore.current(),
            mediaTrashStore.current(),
        )
    }

    suspend fun getLocalMessage(messageId: String): ChatMessage? {
        val message = dao.getMessage(messageId)?.toDomain() ?: return null
        // A message with no session gets only hidden-media filtering. singleOrNull yields null
        // when that filtering removes the message.
        val messageSessionId = message.sessionId
            ?: return withHiddenMediaRemoved(
                listOf(message),
                hiddenMediaStore.current(),
                mediaTrashStore.current(),
            ).singleOrNull()
        val context = decodeAgentChatContext(gson, dao.getSession(messageSessionId)?.agentContextJson)
        // The list holds only this message, so the session's first user message id is looked up
        // and passed separately.
        val firstUserMessageId = dao.getFirstUserMessageId(messageSessionId)
        return withHiddenMediaRemoved(
            restoreLegacyAgentDiscussionMessages(
                listOf(message),
                context,
                firstUserMessageId,
            ),
            hiddenMediaStore.current(),
            mediaTrashStore.current(),
        ).singleOrNull()
    }

    suspend fun getSession(sessionId: String): ChatSession? {
        // Ephemeral sessions read as absent even when a stored row exists.
        if (isSessionEphemeral(sessionId)) return null
        val entity = dao.getSession(sessionId) ?: return null
        val context = decodeAgentChatContext(gson, entity.agentContextJson)
        return withSafeAgentDiscussionPresentation(entity.toDomain(), context)
    }

}
