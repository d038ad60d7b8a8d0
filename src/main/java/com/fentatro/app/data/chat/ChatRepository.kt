/*
 * Keeps a local chat store in step with the chat server for the signed-in account. It exposes
 * flows and one-shot lookups of sessions and messages. It pulls remote message history and session
 * lists into the DAO, and forwards sends, uploads, share links, pins and renames to the API. Every
 * read of messages passes through agent-discussion restoration and removal of hidden or trashed
 * media before callers see it. Writes that take an AuthSessionSnapshot run inside
 * tokenStore.withMatchingActiveSession, so data fetched for one account is not written after
 * another account becomes active. Separate mutexes serialise the different kinds of work, and
 * in-memory timestamps let the IfStale variants skip work done recently.
 */
package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.ChatRequestAttachment
import com.fentatro.app.data.api.ChatSendRequest
import com.fentatro.app.data.api.ChatSseClient
import com.fentatro.app.data.api.ChatStreamChunk
import com.fentatro.app.data.api.ClientToolResultRequest
import com.fentatro.app.data.api.GenerationJobDto
import com.fentatro.app.data.api.SessionUpdateRequest
import com.fentatro.app.data.api.SessionsResponseDto
import com.fentatro.app.data.api.SharedChatLinkDto
import com.fentatro.app.data.api.UploadResponse
import com.fentatro.app.data.api.chatRequestAttachments
import com.fentatro.app.data.api.parseGenerationJobPayload
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.chat.entities.ChatMessageEntity
import com.fentatro.app.data.chat.entities.ChatMessageEntityDomainCache
import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.fentatro.app.data.features.hasChatFeatureTransportEnvelope
import com.fentatro.app.data.media.HiddenMediaStore
import com.fentatro.app.data.media.MediaTrashStore
import com.fentatro.app.data.media.UploadedMediaStore
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.domain.models.ChatSession
import com.fentatro.app.domain.models.SearchResult
import com.fentatro.app.domain.models.SharedChatLink
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import retrofit2.HttpException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton

/**
 * A single injected instance, so the mutexes, the ephemeral id set and the refresh timestamps
 * below are shared by every caller in the process.
 */
@Singleton
class ChatRepository @Inject constructor(
    internal val api: ApiService,
    private val sseClient: ChatSseClient,
    internal val dao: ChatDao,
    internal val gson: Gson,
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
        const val REMOTE_SESSIONS_MAX_PAGES = 20
        const val REMOTE_SESSIONS_PAGE_LIMIT = 50

        // Status codes for which the server does not support paginated listing.
        val PAGINATION_UNSUPPORTED_STATUS_CODES = setOf(400, 422)
    }

    /**
     * System.nanoTime of the last blank-message cleanup, or null after construction or clearLocal;
     * volatile because cleanupBlankMessagesIfStale reads it before taking cleanupMutex.
     */
    @Volatile
    private var lastCleanupNanos: Long? = null

    /**
     * System.nanoTime of the last session-list write, set only inside refreshSessionsLocked; read
     * without the lock on the fast path of refreshSessionsIfStale, hence volatile.
     */
    @Volatile
    private var lastSessionsRefreshNanos: Long? = null

    /**
     * kotlinx Mutex is not reentrant, so code that already holds one of these locks must not call
     * a method of this class that takes the same lock again.
     */
    private val sessionWriteMutex = Mutex()
    private val messageWriteMutex = Mutex()
    /**
     * Held for the whole of refreshSessionsLocked, which then takes sessionWriteMutex inside it;
     * callers must take them in that order.
     */
    private val sessionsRefreshMutex = Mutex()
    /**
     * One lock for all sessions, so history refreshes of different sessions also wait for each
     * other.
     */
    private val historyRefreshMutex = Mutex()
    private val cleanupMutex = Mutex()
    /**
     * In-memory only: never written to the DAO, emptied by clearLocal and adjusted by
     * reconcileEphemeralSessionIds during each session-list refresh.
     */
    internal val ephemeralSessionIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Per-session System.nanoTime of the last successful history write; a session with no entry
     * has not been refreshed since creation or clearLocal.
     */
    private val lastHistoryRefreshNanos = ConcurrentHashMap<String, Long>()

    /**
     * Each DAO emission is mapped row by row, decoding each row's agent context JSON and applying
     * the safe presentation; the mapping runs on Dispatchers.Default.
     */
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
            // Created inside the flow builder, so every collector gets its own cache and
            // collectors never share mapped state.
            val cache = ChatMessageEntityDomainCache()
            dao.observeMessages(sessionId).collect { entities ->
                emit(cache.map(entities))
            }
        }
        // combine waits for a first value from all three sources and then re-emits whenever
        // messages, hidden URLs or trash entries change.
        val visibleMessages = combine(
            messages,
            hiddenMediaStore.urls,
            mediaTrashStore.entries,
        ) { currentMessages, hiddenUrls, trashEntries ->
            withHiddenMediaRemoved(currentMessages, hiddenUrls, trashEntries)
        }
        // With no session id there is no session row to read an agent context from, so legacy
        // restoration is skipped and only media filtering applies.
        if (sessionId == null) return visibleMessages.flowOn(Dispatchers.Default)

        // The session row may be absent, in which case decodeAgentChatContext receives a null JSON
        // string.
        return visibleMessages
            .combine(dao.observeSession(sessionId)) { currentMessages, sessionEntity ->
                restoreLegacyAgentDiscussionMessages(
                    currentMessages,
                    decodeAgentChatContext(gson, sessionEntity?.agentContextJson),
                )
            }
            .flowOn(Dispatchers.Default)
    }

    /**
     * One-shot read: restores legacy agent messages first and removes hidden or trashed media
     * afterwards, the reverse of the order observeMessages applies.
     */
    suspend fun getLocalMessages(sessionId: String): List<ChatMessage> {
        val messages = dao.getMessages(sessionId).map { it.toDomain() }
        val context = decodeAgentChatContext(gson, dao.getSession(sessionId)?.agentContextJson)
        return withHiddenMediaRemoved(
            restoreLegacyAgentDiscussionMessages(messages, context),
            hiddenMediaStore.current(),
            mediaTrashStore.current(),
        )
    }

    /**
     * Returns null when the row does not exist or when the filtering leaves no message
     * (singleOrNull also gives null for more than one).
     */
    suspend fun getLocalMessage(messageId: String): ChatMessage? {
        val message = dao.getMessage(messageId)?.toDomain() ?: return null
        // A message without a session id gets only the media filter, because there is no session
        // context to restore from.
        val messageSessionId = message.sessionId
            ?: return withHiddenMediaRemoved(
                listOf(message),
                hiddenMediaStore.current(),
                mediaTrashStore.current(),
            ).singleOrNull()
        val context = decodeAgentChatContext(gson, dao.getSession(messageSessionId)?.agentContextJson)
        // Looked up separately because the list passed to the restore step holds only this one
        // message.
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

    /**
     * Ephemeral sessions report null even if a row for them happens to exist.
     */
    suspend fun getSession(sessionId: String): ChatSession? {
        if (isSessionEphemeral(sessionId)) return null
        val entity = dao.getSession(sessionId) ?: return null
        val context = decodeAgentChatContext(gson, entity.agentContextJson)
        return withSafeAgentDiscussionPresentation(entity.toDomain(), context)
    }

    suspend fun getAgentChatContext(sessionId: String): AgentChatContext? {
        if (isSessionEphemeral(sessionId)) return null
        return decodeAgentChatContext(gson, dao.getSession(sessionId)?.agentContextJson)
    }
    /**
     * Registers [sessionIds] as ephemeral chat sessions.
     */
    fun markSessionEphemeral(vararg sessionIds: String) {
        // Blank ids are dropped; adding an id twice has no effect because the set keeps one copy.
        sessionIds.asSequence().filter { it.isNotBlank() }.forEach(ephemeralSessionIds::add)
    }

    /** Whether [sessionId] was marked ephemeral. */
    fun isSessionEphemeral(sessionId: String?): Boolean =
        !sessionId.isNullOrBlank() && sessionId in ephemeralSessionIds

    /**
     * Synchronous, using the stores' current snapshots rather than their flows.
     */
    fun removeHiddenMedia(messages: List<ChatMessage>): List<ChatMessage> =
        messages.withHiddenMediaRemoved(hiddenMediaStore.current(), mediaTrashStore.current())

    /**
     * The call is tagged with the snapshot's epoch; parseGenerationJobPayload converts the raw
     * payload and may give null.
     */
    suspend fun getGenerationJob(jobId: String, expectedSession: AuthSessionSnapshot): GenerationJobDto? =
        parseGenerationJobPayload(api.getGenerationJob(jobId, AuthSessionTag(expectedSession.epoch)))

    /**
     * Uses whichever account is active now; returns null when nobody is signed in.
     */
    suspend fun fetchSessionHistory(sessionId: String): List<ChatHistoryMessage>? {
        val session = tokenStore.currentSession()
        if (session.accessToken.isNullOrBlank()) return null
        return fetchSessionHistory(sessionId, session)
    }

    suspend fun fetchSessionHistory(
        sessionId: String,
        expectedSession: AuthSessionSnapshot,
    ): List<ChatHistoryMessage>? {
        // Null covers three cases: no token in the snapshot, a non-2xx response and an empty body.
        if (expectedSession.accessToken.isNullOrBlank()) return null
        val tag = AuthSessionTag(expectedSession.epoch)
        val response = api.sessionMessages(sessionId, null, tag)
        return if (response.isSuccessful) {
            response.body()?.parseSessionHistory()
        } else {
            null
        }
    }

    /**
     * Unlike fetchSessionHistory, a non-2xx response throws HttpException, so recovery callers can
     * tell a failed request from an empty history.
     */
    suspend fun fetchSessionHistoryForRecovery(
        sessionId: String,
        expectedSession: AuthSessionSnapshot,
        sinceMs: Long? = null,
    ): List<ChatHistoryMessage>? {
        if (expectedSession.accessToken.isNullOrBlank()) return null
        val tag = AuthSessionTag(expectedSession.epoch)
        // sinceMs is passed through to the API as given; the plain fetch always passes null here.
        val response = api.sessionMessages(sessionId, sinceMs, tag)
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
        // Ephemeral sessions are never refreshed, so they have no timestamp entry.
        if (isSessionEphemeral(sessionId)) return
        val now = System.nanoTime()
        // Lock-free fast path; a concurrent refresh may still be running, which is why the check
        // is repeated under the lock.
        if (isRefreshFresh(lastHistoryRefreshNanos[sessionId], now, maxAgeMillis)) return
        historyRefreshMutex.withLock {
            val confirmNow = System.nanoTime()
            // Re-read after acquiring the lock, because a caller that held it may have just
            // written a fresh timestamp for this session.
            if (isRefreshFresh(lastHistoryRefreshNanos[sessionId], confirmNow, maxAgeMillis)) return
            refreshSessionHistory(sessionId)
        }
    }

    suspend fun refreshSessionHistory(sessionId: String) {
        if (isSessionEphemeral(sessionId)) {
            return
        }
        // The snapshot taken here is the one every later write is checked against.
        val sessionSnapshot = tokenStore.currentSession()
        if (sessionSnapshot.accessToken.isNullOrBlank()) {
            return
        }
        // Taken before the network call and passed to preserveLocalMessageMedia as the moment this
        // refresh began.
        val startedAtMillis = System.currentTimeMillis()
        // A failed fetch leaves the local history untouched; cancellation still propagates.
        val remoteHistory =
            try {
                fetchSessionHistory(sessionId = sessionId, expectedSession = sessionSnapshot)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        // Any null on the way (no history, failed fetch, empty body) ends the refresh with local
        // rows and the timestamp unchanged, so the next stale check tries again.
        val remoteMessages = remoteHistory?.toChatMessages(sessionId) ?: return
        messageWriteMutex.withLock {
            // If another account became active during the fetch the block does not run: no rows
            // are replaced and no timestamp is recorded.
            tokenStore.withMatchingActiveSession(sessionSnapshot) {
                val existingSession = dao.getSession(sessionId)
                val agentContext =
                    decodeAgentChatContext(
                        gson = gson,
                        agentContextJson = existingSession?.agentContextJson
                    )
                val localMessages =
                    dao.getMessages(sessionId).map(ChatMessageEntity::toDomain)
                // Steps run in a fixed order: keep media from the local copies, then restore
                // legacy agent messages, then drop hidden media, then replace all rows of the
                // session.
                val preservedMessages =
                    remoteMessages.preserveLocalMessageMedia(
                        localMessages = localMessages,
                        agentContext = agentContext,
                        startedAtMillis = startedAtMillis
                    )
                val restoredMessages =
                    restoreLegacyAgentDiscussionMessages(
                        messages = preservedMessages,
                        context = agentContext
                    )
                // Only the hidden-media set is passed here; trash entries are applied later by the
                // read paths.
                val visibleMessages =
                    withHiddenMediaRemoved(
                        messages = restoredMessages,
                        hiddenMedia = hiddenMediaStore.current()
                    )
                // replaceMessages swaps the session's stored messages for this list, so local-only
                // rows survive only if the preserve step kept them.
                dao.replaceMessages(
                    sessionId = sessionId,
                    messages = visibleMessages.map { it.toEntity(gson) }
                )
                // Recorded only after a successful write, so failed or cancelled refreshes never
                // count as fresh.
                lastHistoryRefreshNanos[sessionId] = System.nanoTime()
            }
        }
        // Checked after messageWriteMutex has been released, so the session refresh below never
        // runs under the message lock.
        if (
            dao.getSession(sessionId) != null
        ) {
            return
        }
        // The session is not stored locally; refresh the session list.
        sessionsRefreshMutex.withLock {
            // Passing the id as excluded keeps refreshSessionsLocked from using the local copy or
            // a recovered summary for it; only the remote list can supply that session.
            refreshSessionsLocked(setOf(sessionId))
        }
    }

    suspend fun refreshSessionsIfStale(maxAgeMillis: Long = 15_000L) {
        // Fast path without the lock; the real decision is repeated under sessionsRefreshMutex.
        if (isRefreshFresh(lastSessionsRefreshNanos, System.nanoTime(), maxAgeMillis)) {
            return
        }

        sessionsRefreshMutex.withLock {
            // Another caller may have refreshed while this one waited for the lock.
            if (isRefreshFresh(lastSessionsRefreshNanos, System.nanoTime(), maxAgeMillis)) {
                return@withLock
            }
            refreshSessionsLocked(excludedLocalRecoverySessionIds = emptySet())
        }
    }

    /**
     * Always refreshes, ignoring the timestamp, but still waits for any refresh already running.
     */
    suspend fun refreshSessions() {
        sessionsRefreshMutex.withLock {
            refreshSessionsLocked(excludedLocalRecoverySessionIds = emptySet())
        }
    }

    // Fetches the remote session list and merges it into local storage, but only while the
    // session that was used for the fetch is still the active one.
    private suspend fun refreshSessionsLocked(excludedLocalRecoverySessionIds: Set<String>) {
        // Must be called with sessionsRefreshMutex held; the snapshot taken here guards the write
        // below.
        val expectedSession = tokenStore.currentSession()
        if (expectedSession.accessToken.isNullOrBlank()) return
        // Cancellation is rethrown; any other failure, or a null page, leaves local sessions
        // untouched and the timestamp unchanged.
        val remoteSessionsPage = runCatching { loadRemoteSessions(expectedSession) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull() ?: return
        sessionWriteMutex.withLock {
            // If the active account changed while loading, nothing is written and
            // lastSessionsRefreshNanos stays as it was.
            tokenStore.withMatchingActiveSession(expectedSession) {
                // Runs first so the ephemeral set reflects the remote public and private lists
                // before it is copied below.
                reconcileEphemeralSessionIds(
                    ephemeralSessionIds = ephemeralSessionIds,
                    publicSessionIds = remoteSessionsPage.publicSessionIds,
                    privateSessionIds = remoteSessionsPage.privateSessionIds,
                )
                // Sessions the server reports as private are removed locally together with their
                // messages.
                remoteSessionsPage.privateSessionIds.forEach { sessionId ->
                    dao.deleteSessionWithMessages(sessionId)
                }
                // Copied once so recovery and merging see the same ephemeral ids even if the
                // concurrent set changes meanwhile.
                val localEphemeralSessionIds = ephemeralSessionIds.toSet()
                // Summaries are capped at 256 sessions and 320 characters of text each.
                val localSessionSummaries = dao.getMissingSessionSummaries(
                    limit = 256,
                    textLimit = 320,
                )
                // Recovered sessions skip both ephemeral ids and the caller's excluded ids.
                val recoveredLocalSessions = recoveredSessionsFromSummaries(
                    summaries = localSessionSummaries,
                    ephemeralSessionIds = localEphemeralSessionIds + excludedLocalRecoverySessionIds,
                )
                // Excluded ids are removed from the stored sessions too, so only the remote list
                // can bring them back.
                val localSessions = dao.getSessions()
                    .map { it.toDomain() }
                    .filterNot { session -> session.id in excludedLocalRecoverySessionIds }
                // The merged list replaces the stored session rows; mergeSessionsForRefresh also
                // learns which sessions still have messages and whether the remote list may be
                // incomplete.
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
                // Set only inside the account check, so a discarded refresh does not suppress the
                // next stale check.
                lastSessionsRefreshNanos = System.nanoTime()
            }
        }
    }

    // Asks the managed-sessions endpoint first and falls back to the plain sessions endpoint
    // when the first one answers with a 404 or 405.
    private suspend fun loadRemoteSessions(expectedSession: AuthSessionSnapshot): RemoteSessionsPage? {
        return try {
            loadRemoteSessionsFromEndpoint(
                expectedSession = expectedSession,
                fetchPage = { page, limit ->
                    api.managedSessions(AuthSessionTag(expectedSession.epoch), page, limit)
                },
                fetchAll = { api.managedSessions(AuthSessionTag(expectedSession.epoch)) },
            )
        } catch (error: HttpException) {
            // Any other status, and any failure of the fallback endpoint, propagates to
            // refreshSessionsLocked, which then skips the whole refresh.
            if (error.code() !in setOf(404, 405)) throw error
            loadRemoteSessionsFromEndpoint(
                expectedSession = expectedSession,
                fetchPage = { page, limit ->
                    api.sessions(AuthSessionTag(expectedSession.epoch), page, limit)
                },
                fetchAll = { api.sessions(AuthSessionTag(expectedSession.epoch)) },
            )
        }
    }

    private suspend fun loadRemoteSessionsFromEndpoint(
        expectedSession: AuthSessionSnapshot,
        fetchPage: suspend (limit: Int, offset: Int) -> SessionsResponseDto,
        fetchAll: suspend () -> SessionsResponseDto,
    ): RemoteSessionsPage? {
        // Pages of 50 sessions, at most 20 of them; the predicate lets collection stop when the
        // expected account is no longer active, and a null result makes this whole load return
        // null.
        val response = try {
            // Pages of 50 sessions, at most 20 pages, while the expected session stays active.
            collectRemoteSessionPages(
                50,
                20,
                { tokenStore.withMatchingActiveSession(expectedSession) { true } == true },
                fetchPage
            ) ?: return null
        } catch (exception: HttpException) {
            // Only 400 and 422 trigger the unpaged fallback; every other HTTP error propagates.
            if (exception.code() !in PAGINATION_UNSUPPORTED_STATUS_CODES) {
                throw exception
            }

            // Fall back to the unpaged endpoint when the server rejects paged requests.
            if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
                return null
            }
            val response = fetchAll()
            if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
                return null
            }
            val unpagedPages = CollectedSessionPages(
                response = response,
                mayBeTruncated = response.sessions.size >= 50
            )
            return toRemoteSessionsPage(unpagedPages.response, unpagedPages.mayBeTruncated)
        }

        // A complete paged result is used as it is, without a second request.
        if (!response.mayBeTruncated) {
            return toRemoteSessionsPage(response.response, response.mayBeTruncated)
        }

        if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
            return null
        }
        // When the paged result may be incomplete, the unpaged list is also fetched, with the same
        // account checks around it, and the two are combined by recoverTruncatedSessionPages.
        val recoveryResponse = fetchAll()
        if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
            return null
        }

        val recoveredResponse = recoverTruncatedSessionPages(response, recoveryResponse)
        return toRemoteSessionsPage(recoveredResponse.response, recoveredResponse.mayBeTruncated)
    }

    suspend fun saveMessage(message: ChatMessage) {
        // Ephemeral messages are never stored.
        if (isSessionEphemeral(message.sessionId)) return
        messageWriteMutex.withLock {
            // Only checks that some access token exists, not which account it belongs to; the
            // snapshot overload below is the account-bound variant.
            if (!hasActiveAccount()) return
            dao.upsertMessage(message.toEntity(gson))
        }
    }

    // Writes only while the expected session is still the active one.
    suspend fun saveMessage(message: ChatMessage, expectedSession: AuthSessionSnapshot): Boolean {
        // False for ephemeral sessions as well as for an account mismatch, so callers cannot tell
        // the two apart.
        if (isSessionEphemeral(message.sessionId)) return false
        return messageWriteMutex.withLock {
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.upsertMessage(message.toEntity(gson))
                true
            } == true
        }
    }

    suspend fun deleteLocalMessages(messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        messageWriteMutex.withLock {
            // No account check in this variant; duplicate ids are collapsed before the DAO call.
            dao.deleteMessagesByIds(messageIds.distinct())
        }
    }

    // Deletes only while the expected session is still the active one.
    suspend fun deleteLocalMessages(messageIds: List<String>, expectedSession: AuthSessionSnapshot): Boolean {
        // An empty list counts as success without checking the account.
        if (messageIds.isEmpty()) return true
        return messageWriteMutex.withLock {
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.deleteMessagesByIds(messageIds.distinct())
                true
            } == true
        }
    }

    /**
     * Throws IllegalStateException when nobody is signed in; otherwise the delete call is tagged
     * with the active session's epoch.
     */
    suspend fun forgetMemory(id: String) {
        val session = requireActiveSession()
        return api.deleteMemory(id, AuthSessionTag(session.epoch))
    }

    /**
     * Upserts a session row, keeping fields passed as null from the stored row: with a stored
     * projectId of p, passing null writes p again, so this method cannot clear projectId,
     * parentSessionId, branchedFromMessageId or pendingBranchContext. pinned is always taken from
     * the stored row, and updatedAt is always set to now.
     */
    suspend fun saveSession(
        id: String,
        title: String,
        preview: String,
        projectId: String? = null,
        parentSessionId: String? = null,
        branchedFromMessageId: String? = null,
        pendingBranchContext: String? = null,
        agentContext: com.fentatro.app.data.agent.AgentChatContext? = null
    ) {
        if (isSessionEphemeral(id)) return
        sessionWriteMutex.withLock {
            // Returns silently without writing when signed out.
            if (!hasActiveAccount()) return@withLock
            val existing = dao.getSession(id)
            dao.upsertSession(
                ChatSessionEntity(
                    id = id,
                    title = title,
                    lastMessage = preview,
                    updatedAt = System.currentTimeMillis(),
                    pinned = existing?.pinned ?: false,
                    projectId = projectId ?: existing?.projectId,
                    parentSessionId = parentSessionId ?: existing?.parentSessionId,
                    branchedFromMessageId = branchedFromMessageId ?: existing?.branchedFromMessageId,
                    pendingBranchContext = pendingBranchContext ?: existing?.pendingBranchContext,
                    agentContextJson = retainedAgentContextJson(
                        incoming = encodedAgentChatContext(gson, agentContext),
                        existing = existing?.agentContextJson
                    )
                )
            )
        }
    }

    // Returns true only when the session was written while expectedSession was still the active one.
    suspend fun saveSession(
        id: String,
        title: String,
        preview: String,
        projectId: String? = null,
        parentSessionId: String? = null,
        branchedFromMessageId: String? = null,
        pendingBranchContext: String? = null,
        agentContext: com.fentatro.app.data.agent.AgentChatContext? = null,
        expectedSession: AuthSessionSnapshot
    ): Boolean {
        // Ephemeral ids return false before the lock is taken.
        if (isSessionEphemeral(id)) return false
        return sessionWriteMutex.withLock {
            tokenStore.withMatchingActiveSession(expectedSession) {
                val existing = dao.getSession(id)
                dao.upsertSession(
                    ChatSessionEntity(
                        id = id,
                        title = title,
                        lastMessage = preview,
                        updatedAt = System.currentTimeMillis(),
                        pinned = existing?.pinned ?: false,
                        projectId = projectId ?: existing?.projectId,
                        parentSessionId = parentSessionId ?: existing?.parentSessionId,
                        branchedFromMessageId = branchedFromMessageId ?: existing?.branchedFromMessageId,
                        pendingBranchContext = pendingBranchContext ?: existing?.pendingBranchContext,
                        agentContextJson = retainedAgentContextJson(
                            incoming = encodedAgentChatContext(gson, agentContext),
                            existing = existing?.agentContextJson
                        )
                    )
                )
                true
            } == true
        }
    }

    // Clears the pending branch context only while the active account still matches expectedSession.
    suspend fun clearPendingBranchContext(sessionId: String, expectedSession: AuthSessionSnapshot): Boolean {
        // Unlike saveSession, this is the way to set pendingBranchContext back to empty.
        return sessionWriteMutex.withLock {
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.clearPendingBranchContext(sessionId)
                true
            } == true
        }
    }

    /**
     * The title is validated before any network call. The server must confirm the rename before
     * the local title changes; a refusal throws and leaves local data as it was.
     */
    suspend fun renameSession(id: String, rawTitle: String) {
        val expectedSession = requireActiveSession()
        val title = rawTitle.validatedSessionTitle()
        val response = api.updateSession(id, SessionUpdateRequest(title), AuthSessionTag(expectedSession.epoch))
        check(response.success) { "Сервер не подтвердил переименование чата" }
        sessionWriteMutex.withLock {
            // If the account changed after the server accepted the rename, the local row is left
            // unchanged and the call throws.
            val renamed = tokenStore.withMatchingActiveSession(expectedSession) {
                dao.updateSessionTitle(id, title)
                true
            }
            check(renamed == true) { "Account changed while renaming the chat" }
        }
    }

    /**
     * Sets the pin state of the session identified by [id] on the server and then locally.
     *
     * @param id chat session id.
     * @param pinned new pin state.
     */
    suspend fun setSessionPinned(
        id: String,
        pinned: Boolean,
    ) {
        // Server first, then the local row, with the same account checks and failures as
        // renameSession.
        val snapshot = requireActiveSession()
        val response =
            api.updateSession(
                id,
                SessionUpdateRequest(pinned = pinned),
                AuthSessionTag(snapshot.epoch),
            )
        check(response.success) { "Сервер не подтвердил изменение закрепления" }
        sessionWriteMutex.withLock {
            val persisted =
                tokenStore.withMatchingActiveSession(snapshot) {
                    dao.updateSessionPinned(id, pinned)
                    true
                }
            check(persisted == true) { "Account changed while pinning the chat" }
        }
    }

    /**
     * Send the server delete request without any local mutation.
     *
     * @param id server chat session id.
     * @param expectedSession account boundary the request must still match.
     */
    suspend fun deleteSessionRemotely(
        id: String,
        expectedSession: AuthSessionSnapshot,
    ): RemoteChatSessionDeletionOutcome {
        // Only checks that the account matches before the request; no local rows are touched
        // whatever the outcome.
        val sessionMatches = tokenStore.withMatchingActiveSession(expectedSession) { true }
        if (sessionMatches != true) {
            return RemoteChatSessionDeletionOutcome.NotStarted
        }
        // success decides between Deleted and Rejected; HTTP exceptions from the call propagate to
        // the caller.
        val result = api.deleteSession(id, AuthSessionTag(expectedSession.epoch))
        return if (result.success) {
            RemoteChatSessionDeletionOutcome.Deleted
        } else {
            RemoteChatSessionDeletionOutcome.Rejected
        }
    }

    /**
     * Remove a chat with its messages locally while [expectedSession] is still the active account.
     *
     * @param id chat session id.
     * @param expectedSession account boundary the removal must still match.
     */
    suspend fun deleteSessionLocally(
        id: String,
        expectedSession: AuthSessionSnapshot,
    ) {
        // Also detaches the session from uploaded media; throws if the account no longer matches,
        // in which case nothing was removed.
        sessionWriteMutex.withLock {
            val removed =
                tokenStore.withMatchingActiveSession(expectedSession) {
                    dao.deleteSessionWithMessages(id)
                    uploadedMediaStore.detachSession(id)
                    true
                }
            check(removed == true) { "Account changed while deleting the chat" }
        }
    }

    suspend fun createSharedChatLink(sessionId: String, title: String?): SharedChatLink {
        // Blank ids and ids prefixed with local- are rejected with IllegalArgumentException before
        // any lookup.
        require(sessionId.isNotBlank() && !sessionId.startsWith("local-")) { "Сначала отправьте сообщение и дождитесь сохранения чата" }
        val session = requireActiveSession()
        // Local messages are checked as well as the server history before anything is published.
        val containsSensitiveFeature = withContext(Dispatchers.IO) {
            dao.getMessages(sessionId).any { message ->
                !message.chatFeatureKind.isNullOrBlank() ||
                    message.chatFeatureTransportSensitive ||
                    hasChatFeatureTransportEnvelope(message.content)
            }
        }
        // The server history must also be readable; if it cannot be fetched, publishing is refused
        // rather than relying on the local check alone.
        val remoteSensitiveFeature = fetchSessionHistory(sessionId, session)
            ?.let(::containsSensitiveChatFeatureTransport)
            ?: throw IllegalStateException("Не удалось безопасно проверить чат перед публикацией")
        check(!containsSensitiveFeature && !remoteSensitiveFeature) {
            "Этот результат пока нельзя безопасно опубликовать общей ссылкой"
        }
        // Checked after the network read so a link is never created for an account that is no
        // longer active.
        val sessionMatches = tokenStore.withMatchingActiveSession(session) { true }
        check(sessionMatches == true) { "Account changed while creating a shared chat link" }
        return try {
            api.createSharedChatLink(
                sessionId = sessionId,
                session = AuthSessionTag(session.epoch)
            ).toDomain(sessionId, title)
        } catch (e: HttpException) {
            // Only 404 is turned into the device-only message; other HTTP errors propagate
            // unchanged.
            if (e.code() != 404) throw e
            throw IllegalStateException("Этот чат сохранён только на устройстве. Откройте синхронизированный чат и повторите.", e)
        }
    }

    suspend fun loadSharedChatLinks(): List<SharedChatLink> {
        // Accepts either a bare JSON array or an object whose links field is an array; any other
        // shape gives an empty list.
        val root = api.sharedChatLinks()
        val links = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.get("links")?.isJsonArray == true -> root.asJsonObject.getAsJsonArray("links")
            else -> return emptyList()
        }
        // Entries that fail to parse or convert are skipped one by one; the rest are sorted with
        // the latest relevantAt first.
        return links.mapNotNull { runCatching { gson.fromJson(it, SharedChatLinkDto::class.java).toDomain() }.getOrNull() }
            .sortedByDescending { it.relevantAt }
    }

    suspend fun revokeSharedChatLink(sessionId: String) {
        val session = requireActiveSession()
        revokeSharedChatLink(sessionId, session)
    }

    suspend fun revokeSharedChatLink(sessionId: String, expectedSession: AuthSessionSnapshot) {
        // The account is checked before and after the request, so a revoke that overlaps an
        // account switch throws even if the server accepted it.
        require(sessionId.isNotBlank()) { "Не указан чат для отзыва ссылки" }
        // Only confirms that the expected account is still the active one.
        val activeBefore = tokenStore.withMatchingActiveSession(expectedSession) { true }
        if (activeBefore != true) {
            throw IllegalStateException("Account changed before revoking a shared chat link")
        }
        val response = api.revokeSharedChatLink(sessionId, AuthSessionTag(expectedSession.epoch))
        // A missing link (404) counts as already revoked.
        if (!response.isSuccessful && response.code() != 404) {
            throw IllegalStateException("Сервер не подтвердил отзыв общей ссылки")
        }
        val activeAfter = tokenStore.withMatchingActiveSession(expectedSession) { true }
        if (activeAfter != true) {
            throw IllegalStateException("Account changed while revoking a shared chat link")
        }
    }

    /**
     * Local only: no server call is made, and an account mismatch throws instead of writing.
     */
    suspend fun setMessagePinned(messageId: String, pinned: Boolean) {
        val ownerSession = requireActiveSession()
        messageWriteMutex.withLock {
            val updated = tokenStore.withMatchingActiveSession(ownerSession) {
                dao.updateMessagePinned(messageId, pinned)
                true
            }
            if (updated != true) {
                throw IllegalStateException("Account changed while pinning the message")
            }
        }
    }

    suspend fun clearPinnedMessages(sessionId: String) {
        // A blank id fails with IllegalArgumentException before the account is checked.
        require(sessionId.isNotBlank()) { "Не указан чат для открепления сообщений" }
        val ownerSession = requireActiveSession()
        messageWriteMutex.withLock {
            val cleared = tokenStore.withMatchingActiveSession(ownerSession) {
                dao.clearPinnedMessages(sessionId)
                true
            }
            if (cleared != true) {
                throw IllegalStateException("Account changed while clearing pinned messages")
            }
        }
    }

    /**
     * Builds a ChatSendRequest and hands it with the snapshot to sseClient.send; the default
     * attachments are derived from memoryFileId and attachmentName.
     */
    fun stream(
        sessionId: String?,
        message: String,
        visibleMessage: String? = null,
        webEnabled: Boolean = false,
        detailed: Boolean = false,
        persona: String? = null,
        privateSession: Boolean? = null,
        memoryFileId: String? = null,
        attachmentName: String? = null,
        attachments: List<ChatRequestAttachment> = chatRequestAttachments(memoryFileId, attachmentName),
        image: String? = null,
        imageName: String? = null,
        expectedSession: AuthSessionSnapshot,
    ): Flow<ChatStreamChunk> = sseClient.send(
        ChatSendRequest(
            sessionId = sessionId,
            message = message,
            visibleMessage = visibleMessage,
            webEnabled = webEnabled,
            detailed = detailed,
            persona = persona,
            privateSession = privateSession,
            memoryFileId = memoryFileId,
            attachmentName = attachmentName,
            attachments = attachments,
            image = image,
            imageName = imageName,
        ),
        expectedSession,
    )

    /**
     * The search runs on Dispatchers.Default.
     */
    suspend fun searchSessions(query: String): List<SearchResult> =
        withContext(Dispatchers.Default) {
            searchSessionsInScope(query)
        }

    suspend fun upload(
        bytes: ByteArray,
        filename: String,
        mediaType: String,
        expectedSession: AuthSessionSnapshot,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): UploadResponse {
        // Progress is reported through onProgress while the body is written; the file goes in the
        // multipart field named file.
        val body = ProgressRequestBody(bytes, mediaType, onProgress)
        val part = MultipartBody.Part.createFormData("file", filename, body)
        return api.upload(part, AuthSessionTag(expectedSession.epoch))
    }

    /**
     * Forwards a client-side tool result for the given tool call and session, tagged with the
     * snapshot's epoch.
     */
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
        // An empty protected set deletes every blank assistant message; otherwise the listed ids
        // are kept.
        if (protectedMessageIds.isEmpty()) {
            dao.deleteBlankAssistantMessages()
        } else {
            dao.deleteBlankAssistantMessagesExcept(protectedMessageIds.toList())
        }
        // Recorded even when called directly, so later IfStale calls within maxAgeMillis skip
        // their cleanup.
        lastCleanupNanos = System.nanoTime()
    }

    suspend fun cleanupBlankMessagesIfStale(
        maxAgeMillis: Long = 60_000L,
        protectedMessageIds: Set<String> = emptySet(),
    ) {
        if (isRefreshFresh(lastCleanupNanos, System.nanoTime(), maxAgeMillis)) return
        cleanupMutex.withLock {
            // Re-check under the lock so concurrent callers run the cleanup only once.
            val nowNanos = System.nanoTime()
            if (isRefreshFresh(lastCleanupNanos, nowNanos, maxAgeMillis)) return@withLock
            // Set before the cleanup runs, so fast-path checks by other callers already see it as
            // recent while it is in progress.
            lastCleanupNanos = nowNanos
            cleanupBlankMessages(protectedMessageIds)
        }
    }

    suspend fun clearLocal() {
        // Messages are cleared before sessions, each under its own write lock, so neither lock is
        // held while the other is taken.
        messageWriteMutex.withLock { dao.clearMessages() }
        sessionWriteMutex.withLock { dao.clearSessions() }
        // Resetting the in-memory state means timestamps and ephemeral ids from the previous
        // account no longer affect later refreshes.
        ephemeralSessionIds.clear()
        lastHistoryRefreshNanos.clear()
        lastSessionsRefreshNanos = null
        lastCleanupNanos = null
    }

    /**
     * Presence of any access token is enough; the account it belongs to is not checked.
     */
    private suspend fun hasActiveAccount(): Boolean =
        !tokenStore.currentAccessToken().isNullOrBlank()

    /**
     * Throws IllegalStateException when there is no access token; otherwise returns the snapshot
     * for later account checks.
     */
    private suspend fun requireActiveSession(): AuthSessionSnapshot =
        tokenStore.currentSession().also { session ->
            if (session.accessToken.isNullOrBlank()) error("No active account")
        }
}
