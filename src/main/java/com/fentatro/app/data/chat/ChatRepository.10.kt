package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.SessionUpdateRequest
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.data.media.UploadedMediaStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Chat session writes that first go to the server and are then stored locally only while the same
 * account is still active.
 */
@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val tokenStore: TokenStore,
    private val uploadedMediaStore: UploadedMediaStore,
    private val sessionWriteMutex: Mutex,
) {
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
        // Snapshot is taken before the request so the local write below is refused if the account
        // changed meanwhile.
        val snapshot = requireActiveSession()
        val response =
            api.updateSession(
                id = id,
                body = SessionUpdateRequest(pinned = pinned),
                tag = AuthSessionTag(snapshot.epoch),
            )
        // Local state is touched only after the server confirms.
        check(response.success) { "Сервер не подтвердил изменение закрепления" }
        sessionWriteMutex.withLock {
            val persisted =
                tokenStore.withMatchingActiveSession(snapshot) {
                    dao.updateSessionPinned(id, pinned)
                    true
                }
            // Anything but true means the block did not run, so the pin was not stored locally.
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
        val sessionMatches = tokenStore.withMatchingActiveSession(expectedSession) { true }
        // Returns NotStarted without contacting the server if the account no longer matches.
        if (sessionMatches != true) {
            return RemoteChatSessionDeletionOutcome.NotStarted
        }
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
        sessionWriteMutex.withLock {
            val removed =
                tokenStore.withMatchingActiveSession(expectedSession) {
                    // Rows and media links are removed together, and neither is removed if the
                    // account changed.
                    dao.deleteSessionWithMessages(id)
                    uploadedMediaStore.detachSession(id)
                    true
                }
            check(removed == true) { "Account changed while deleting the chat" }
        }
    }
}
