package com.fentatro.app.data.chat

import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.chat.entities.ChatSessionEntity
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Session writes skip ephemeral sessions and are serialized through sessionWriteMutex.
@Singleton
class ChatRepository @Inject constructor(
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore
) {

    private val sessionWriteMutex = Mutex()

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
        // Ephemeral sessions return before taking the lock, so they never wait on other writes.
        if (isSessionEphemeral(id)) return
        sessionWriteMutex.withLock {
            // With no active account the save is skipped silently, and callers cannot tell this
            // from a write.
            if (!hasActiveAccount()) return@withLock
            // Read inside the lock so another save cannot run between this read and the upsert and
            // overwrite pinned or projectId with stale values.
            val existing = dao.getSession(id)
            // A null argument keeps the stored value, so these fields cannot be cleared here.
            // Pinned is only carried over, and is false for a new row.
            dao.upsertSession(
                ChatSessionEntity(
                    id = id,
                    title = title,
                    preview = preview,
                    updatedAtMillis = System.currentTimeMillis(),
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
        if (isSessionEphemeral(id)) return false
        return sessionWriteMutex.withLock {
            // Anything other than true from this block becomes false.
            tokenStore.withMatchingActiveSession(expectedSession) {
                val existing = dao.getSession(id)
                // updatedAtMillis is refreshed on every save, even when no other field changed.
                dao.upsertSession(
                    ChatSessionEntity(
                        id = id,
                        title = title,
                        preview = preview,
                        updatedAtMillis = System.currentTimeMillis(),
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
                // Reached only after the upsert returns. If the upsert throws, the exception
                // propagates instead.
                true
            } == true
        }
    }
}
