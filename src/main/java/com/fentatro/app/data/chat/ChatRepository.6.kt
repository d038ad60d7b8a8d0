package com.fentatro.app.data.chat

import com.fentatro.app.data.api.SessionsResponseDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.chat.entities.ChatDao
import com.fentatro.app.domain.models.ChatMessage
import com.google.gson.Gson
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

@Singleton
class ChatRepository @Inject constructor(
    private val dao: ChatDao,
    private val gson: Gson,
    private val tokenStore: TokenStore
) {

    // Serializes message writes to the local database.
    private val messageWriteMutex = Mutex()

    private suspend fun loadRemoteSessionsFromEndpoint(
        expectedSession: AuthSessionSnapshot,
        pagedRequest: suspend (limit: Int, offset: Int) -> SessionsResponseDto,
        unpagedRequest: suspend () -> SessionsResponseDto,
    ): RemoteSessionsPage? {
        val response = try {
            // Pages of 50 sessions, at most 20 pages, while the expected session stays active.
            collectRemoteSessionPages(
                50,
                20,
                { tokenStore.withMatchingActiveSession(expectedSession) { true } == true },
                pagedRequest
            ) ?: return null
        } catch (exception: HttpException) {
            if (exception.code() !in PAGINATION_UNSUPPORTED_STATUS_CODES) {
                throw exception
            }

            // Fall back to the unpaged endpoint when the server rejects paged requests.
            if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
                return null
            }
            // The active session is checked before and after this request, so a response that
            // arrives after the session changed is dropped and null is returned.
            val response = unpagedRequest()
            if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
                return null
            }
            // Fifty or more sessions from the unpaged endpoint may mean the server capped the
            // list, so the result is still flagged as possibly truncated.
            val unpagedPages = CollectedSessionPages(
                response = response,
                mayBeTruncated = response.sessions.size >= 50
            )
            return toRemoteSessionsPage(unpagedPages.response, unpagedPages.mayBeTruncated)
        }

        // Only a possibly truncated paged result costs an extra unpaged request.
        if (!response.mayBeTruncated) {
            return toRemoteSessionsPage(response.response, response.mayBeTruncated)
        }

        // As in the fallback, a session change on either side of the recovery request discards the
        // collected pages.
        if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
            return null
        }
        val recoveryResponse = unpagedRequest()
        if (tokenStore.withMatchingActiveSession(expectedSession) { true } != true) {
            return null
        }

        val recoveredResponse = recoverTruncatedSessionPages(response, recoveryResponse)
        return toRemoteSessionsPage(recoveredResponse.response, recoveredResponse.mayBeTruncated)
    }

    suspend fun saveMessage(message: ChatMessage) {
        if (isSessionEphemeral(message.sessionId)) return
        messageWriteMutex.withLock {
            // Checked inside the lock, so a write queued behind another is skipped once no account
            // is active.
            if (!hasActiveAccount()) return
            dao.upsertMessage(message.toEntity(gson))
        }
    }

    companion object {
        // Status codes that make the session load fall back to the unpaged endpoint;
        // any other HTTP error is rethrown.
        private val PAGINATION_UNSUPPORTED_STATUS_CODES = setOf(404, 422)
    }
}
