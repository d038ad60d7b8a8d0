package com.fentatro.app.data.agent

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.hub.HubCard
import com.fentatro.app.data.hub.HubFeed
import com.fentatro.app.data.hub.HubRepository
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class BackendAgentRepository @Inject constructor(
    private val hubRepository: HubRepository,
) : AgentRepository {
    private data class OwnedHubCards(
        val epoch: Long,
        val cardsById: Map<String, HubCard>,
    )

    private val ownedCards = AtomicReference<OwnedHubCards?>(null)

    override suspend fun loadWorkspace(
        request: AgentWorkspaceRequest,
        expectedSession: AuthSessionSnapshot,
    ): AgentWorkspace {
        val feed = hubRepository.feed(expectedSession)
        replaceCards(feed, expectedSession.epoch)
        return feed.toAgentWorkspace(request)
    }

    override suspend fun performAction(
        eventId: String,
        action: AgentAction,
        expectedSession: AuthSessionSnapshot,
    ): AgentActionOutcome {
        // Cached cards count only when stored under this session's epoch; otherwise the feed is
        // refetched and replaces the cache. A card absent from both throws.
        val card = ownedCards.get()
            ?.takeIf { it.epoch == expectedSession.epoch }
            ?.cardsById
            ?.get(eventId)
            ?: hubRepository.feed(expectedSession).also { replaceCards(it, expectedSession.epoch) }
                .groups
                .flatMap { it.cards }
                .firstOrNull { it.id == eventId }
            ?: error("Hub card is no longer available")
        // Kinds with no Hub action id fail before hubRepository.performAction runs.
        val actionId = action.kind.toHubActionId() ?: error("Action is not backed by Hub")
        val hubAction = card.actions.firstOrNull { it.id == actionId }
            ?: error("Hub action is no longer available")
        val outcome = hubRepository.performAction(card, hubAction, expectedSession)
        // State is read from the card as it was before the action ran; a null markSeen result
        // leaves the cache untouched.
        if (card.state in setOf("new", "awaiting_user")) {
            hubRepository.markSeen(card.id, expectedSession)?.let { updatedCard ->
                updateOwnedCard(expectedSession.epoch, updatedCard)
            }
        }
        return AgentActionOutcome(
            route = outcome.route,
            routeSessionId = outcome.routeSessionId,
            chatSessionId = outcome.chatSessionId,
            sourceCompleted = true,
        )
    }

    fun clearLocal() {
        ownedCards.set(null)
    }

    /**
     * For duplicate ids, associateBy keeps the last card in group order.
     */
    private fun replaceCards(feed: HubFeed, ownerEpoch: Long) {
        ownedCards.set(
            OwnedHubCards(
                epoch = ownerEpoch,
                cardsById = feed.groups.flatMap { it.cards }.associateBy(HubCard::id),
            ),
        )
    }

    private fun updateOwnedCard(ownerEpoch: Long, card: HubCard) {
        // Compare-and-set retry so a concurrent replaceCards or clearLocal is never overwritten; a
        // cleared cache or a different epoch drops the update.
        while (true) {
            val current = ownedCards.get() ?: return
            if (current.epoch != ownerEpoch) return
            val updated = current.copy(cardsById = current.cardsById + (card.id to card))
            if (ownedCards.compareAndSet(current, updated)) return
        }
    }
}
