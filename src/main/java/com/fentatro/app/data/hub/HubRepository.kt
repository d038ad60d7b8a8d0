/*
 * Wraps the hub API calls in account-session checks. Each call checks the caller's session
 * snapshot against the token store before the request and again after the response. A request
 * tagged with an old session epoch then fails with "Account changed" instead of returning another
 * account's data.
 */
package com.fentatro.app.data.hub

import com.fentatro.app.data.api.ApiService
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.auth.isMatchingActiveSession

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class HubRepository @Inject constructor(
    private val api: ApiService,
    private val tokenStore: TokenStore,
) {
    /**
     * The second check runs after conversion, so a feed fetched while the account switched is
     * discarded by the exception.
     */
    suspend fun feed(expectedSession: AuthSessionSnapshot): HubFeed {
        requireActive(expectedSession)
        val response = api.hubFeed(AuthSessionTag(expectedSession.epoch))
        return response.toDomain().also { requireActive(expectedSession) }
    }

    suspend fun performAction(
        card: HubCard,
        action: HubAction,
        expectedSession: AuthSessionSnapshot,
    ): HubActionOutcome {
        // The action must equal one of the card's own actions, so actions built outside the card
        // are rejected before any network call.
        require(card.actions.any { it == action }) { "Action is not present on the card" }
        requireActive(expectedSession)
        val response = api.hubAction(
            cardId = card.id,
            request = HubActionRequest(
                action = action.id.wireValue,
                payload = action.payload,
            ),
            session = AuthSessionTag(expectedSession.epoch),
        )
        requireActive(expectedSession)
        // The session is checked before ok, so an account switch is reported in place of a failed
        // action. Blank route and session ids come back as null.
        check(response.ok) { "Hub action was not completed" }
        return HubActionOutcome(
            route = response.metadata?.route?.takeIf { it.isNotBlank() },
            routeSessionId = response.metadata?.source?.session_id?.takeIf { it.isNotBlank() },
            chatSessionId = response.session?.id?.takeIf { it.isNotBlank() },
        )
    }

    suspend fun markSeen(
        cardId: String,
        expectedSession: AuthSessionSnapshot,
    ): HubCard? {
        requireActive(expectedSession)
        val dto = api.hubState(
            cardId = cardId,
            request = HubStateRequest("seen"),
            session = AuthSessionTag(expectedSession.epoch),
        ).card
        // The result is null when the response has no card or when the card has a blank id.
        return dto?.toDomain().also { requireActive(expectedSession) }
    }

    private suspend fun requireActive(expectedSession: AuthSessionSnapshot) {
        // A missing or blank token fails first, before the stored session is compared.
        check(!expectedSession.accessToken.isNullOrBlank()) { "No active account" }
        check(
            isMatchingActiveSession(
                expected = expectedSession,
                current = tokenStore.currentSession(),
            ),
        ) { "Account changed" }
    }
}
