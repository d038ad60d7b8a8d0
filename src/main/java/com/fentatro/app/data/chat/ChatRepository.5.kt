package com.fentatro.app.data.chat

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.HttpException

@Singleton
class ChatRepository @Inject constructor(
    internal val api: ApiService,
) {

    // Asks the managed-sessions endpoint first and falls back to the plain sessions endpoint
    // when the first one answers with a 404 or 405.
    private suspend fun loadRemoteSessions(expectedSession: AuthSessionSnapshot): RemoteSessionsPage {
        return try {
            // Every request is tagged with the snapshot's epoch, so both endpoints are queried for
            // the same session.
            loadRemoteSessionsFromEndpoint(
                expectedSession = expectedSession,
                fetchPage = { page, limit ->
                    api.managedSessions(AuthSessionTag(expectedSession.epoch), page, limit)
                },
                fetchAll = { api.managedSessions(AuthSessionTag(expectedSession.epoch)) },
            )
        } catch (error: HttpException) {
            // Any other status, and any non-HTTP failure, reaches the caller unchanged, so only a
            // missing or unsupported managed endpoint triggers the fallback.
            if (error.code() !in setOf(404, 405)) throw error
            // This call sits outside the try, so a 404 or 405 from the plain endpoint propagates
            // too.
            loadRemoteSessionsFromEndpoint(
                expectedSession = expectedSession,
                fetchPage = { page, limit ->
                    api.sessions(AuthSessionTag(expectedSession.epoch), page, limit)
                },
                fetchAll = { api.sessions(AuthSessionTag(expectedSession.epoch)) },
            )
        }
    }
}
