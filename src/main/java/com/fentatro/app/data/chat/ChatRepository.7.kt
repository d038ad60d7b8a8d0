package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore,
) {
    /**
     * One lock serializes upserts and deletes so they cannot interleave.
     */
    private val messageWriteMutex = Mutex()

    // Writes only while the expected session is still the active one.
    suspend fun saveMessage(message: ChatMessage, expectedSession: AuthSessionSnapshot): Boolean {
        // Ephemeral sessions are never persisted, and this is decided before taking the lock.
        if (isSessionEphemeral(message.sessionId)) return false
        return messageWriteMutex.withLock {
            // Anything other than true, including the result when the session no longer matches,
            // counts as not saved.
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.upsertMessage(message.toEntity(gson))
                true
            } == true
        }
    }

    /**
     * This overload deletes regardless of which session is active.
     */
    suspend fun deleteLocalMessages(messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        messageWriteMutex.withLock {
            // Duplicate ids are collapsed before deleting.
            dao.deleteMessagesByIds(messageIds.distinct())
        }
    }

    // Deletes only while the expected session is still the active one.
    suspend fun deleteLocalMessages(messageIds: List<String>, expectedSession: AuthSessionSnapshot): Boolean {
        // An empty list succeeds without checking the session.
        if (messageIds.isEmpty()) return true
        return messageWriteMutex.withLock {
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.deleteMessagesByIds(messageIds.distinct())
                true
            } == true
        }
    }

    suspend fun forgetMemory(id: String) {
        val session = requireActiveSession()
        return api.deleteMemory(id, AuthSessionTag(session.epoch))
    }
}
