package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.api.SessionUpdateRequest
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class ChatRepository @Inject constructor(
    private val api: ApiService,
    private val dao: ChatDao,
    private val tokenStore: TokenStore,
    private val sessionWriteMutex: Mutex,
) {
    // Clears the pending branch context only while the active account still matches expectedSession.
    suspend fun clearPendingBranchContext(sessionId: String, expectedSession: AuthSessionSnapshot): Boolean {
        return sessionWriteMutex.withLock {
            // A null or any non-true result yields false.
            tokenStore.withMatchingActiveSession(expectedSession) {
                dao.clearPendingBranchContext(sessionId)
                true
            } == true
        }
    }

    suspend fun renameSession(id: String, rawTitle: String) {
        val expectedSession = requireActiveSession()
        val title = rawTitle.validatedSessionTitle()
        val response = api.updateSession(id, SessionUpdateRequest(title), AuthSessionTag(expectedSession.epoch))
        // The local title changes only after the server confirms.
        check(response.success) { "Сервер не подтвердил переименование чата" }
        // The request runs outside the lock, so the session is rechecked here; a switch during the
        // request must not write this title into another account's data.
        sessionWriteMutex.withLock {
            val renamed = tokenStore.withMatchingActiveSession(expectedSession) {
                dao.updateSessionTitle(id, title)
                true
            }
            // Failing here leaves the server renamed but the local copy unchanged.
            check(renamed == true) { "Account changed while renaming the chat" }
        }
    }

}
