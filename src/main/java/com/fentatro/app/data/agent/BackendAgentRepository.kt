/*
 * Turns the hub backend feed into the agent workspace and routes agent actions back to the hub.
 * Loading a workspace fetches the feed, caches its cards by id under the session epoch, and
 * converts the feed into urgent and regular events. Performing an action reads the card from that
 * cache when the epoch still matches, and otherwise refetches and recaches the feed. It then maps
 * the agent action kind back to a hub action id and runs it through HubRepository. The private
 * helpers classify cards by group key, card state and keyword matches, and filter actions by
 * automation level.
 */
package com.fentatro.app.data.agent

import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.hub.HubCard
import com.fentatro.app.data.hub.HubFeed
import com.fentatro.app.data.hub.HubRepository
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton
import com.fentatro.app.data.hub.HubAction
import com.fentatro.app.data.hub.HubActionId
import com.fentatro.app.data.hub.HubActionStyle
import com.fentatro.app.data.hub.HubConfirm
import java.time.Instant

/**
 * One injected instance holds the card cache that both loadWorkspace and performAction share.
 */
@Singleton
class BackendAgentRepository @Inject constructor(
    private val hubRepository: HubRepository,
) : AgentRepository {
    /**
     * Snapshot of the last fetched cards, tagged with the session epoch that fetched them, so a
     * snapshot from another session is never used.
     */
    private data class OwnedHubCards(
        val epoch: Long,
        val cardsById: Map<String, HubCard>,
    )

    /**
     * Replaced whole on each fetch and changed only by compare-and-set, so a reader always sees a
     * matching epoch and map together; null means nothing is cached.
     */
    private val ownedCards = AtomicReference<OwnedHubCards?>(null)

    override suspend fun loadWorkspace(
        request: AgentWorkspaceRequest,
        expectedSession: AuthSessionSnapshot,
    ): AgentWorkspace {
        val feed = hubRepository.feed(expectedSession)
        /**
         * Caching happens before conversion, so a later performAction for any card in this feed
         * can skip a second fetch.
         */
        replaceCards(feed, expectedSession.epoch)
        return feed.toAgentWorkspace(request)
    }

    override suspend fun performAction(
        eventId: String,
        action: AgentAction,
        expectedSession: AuthSessionSnapshot,
    ): AgentActionOutcome {
        // A cache hit needs the cached epoch to equal the session epoch and the id to be present.
        // A miss for either reason fetches the feed again, replaces the cache, and searches every
        // group. If the card is still absent, the call throws.
        val card = ownedCards.get()
            ?.takeIf { it.epoch == expectedSession.epoch }
            ?.cardsById
            ?.get(eventId)
            ?: hubRepository.feed(expectedSession).also { replaceCards(it, expectedSession.epoch) }
                .groups
                .flatMap { it.cards }
                .firstOrNull { it.id == eventId }
            ?: error("Hub card is no longer available")
        // PAY maps to null and fails here, and the mapped id must also still be listed among the
        // card's own actions.
        val actionId = action.kind.toHubActionId() ?: error("Action is not backed by Hub")
        val hubAction = card.actions.firstOrNull { it.id == actionId }
            ?: error("Hub action is no longer available")
        val outcome = hubRepository.performAction(card, hubAction, expectedSession)
        // Marking seen runs only after performAction returns, so a throwing action leaves the card
        // unmarked. A null result from markSeen leaves the cache as it was.
        if (card.state in setOf("new", "awaiting_user")) {
            hubRepository.markSeen(card.id, expectedSession)?.let { updatedCard ->
                updateOwnedCard(expectedSession.epoch, updatedCard)
            }
        }
        // refreshRequired is always true, so callers reload the workspace after every action.
        return AgentActionOutcome(
            route = outcome.route,
            routeSessionId = outcome.routeSessionId,
            chatSessionId = outcome.chatSessionId,
            refreshRequired = true,
        )
    }

    /**
     * After this, the next performAction always refetches the feed.
     */
    fun clearLocal() {
        ownedCards.set(null)
    }

    private fun replaceCards(feed: HubFeed, ownerEpoch: Long) {
        ownedCards.set(
            OwnedHubCards(
                epoch = ownerEpoch,
                cardsById = feed.groups.flatMap { it.cards }.associateBy(HubCard::id),
            ),
        )
    }

    private fun updateOwnedCard(ownerEpoch: Long, card: HubCard) {
        // If another thread swapped the snapshot between get and compareAndSet, the loop retries
        // with the new one. It gives up when the cache is empty or belongs to another epoch, so a
        // card from an old session never lands in a newer cache.
        while (true) {
            val current = ownedCards.get() ?: return
            if (current.epoch != ownerEpoch) return
            val updated = current.copy(cardsById = current.cardsById + (card.id to card))
            if (ownedCards.compareAndSet(current, updated)) return
        }
    }
}

/**
 * Takes now as a parameter so every event's fallback time and loadedAt share one instant and tests
 * can pin it.
 */
internal fun HubFeed.toAgentWorkspace(
    request: AgentWorkspaceRequest,
    now: Instant = Instant.now()
): AgentWorkspace {
    val allCards = groups.flatMap { group ->
        group.cards.map { card -> GroupedHubCard(group, card) }
    }.filterNot { it.card.isRedundantSummaryCard() }
    // Redundant summary cards are already gone, and the service filter runs before the
    // done/pending split, so resolved counts only reachable cards.
    val available = allCards
        .filter { it.isAvailableFor(request.connectedServices, request.setupCompleted) }
    // Completed cards only feed the counts in the absence summary and never become events.
    val resolved = available.filter { it.isCompleted() }
    val pending = available.filterNot { it.isCompleted() }
    // Urgent means the card is awaiting the user. Both lists go through prioritySorted and then
    // the stable scenario reordering.
    val urgent = pending
        .filter { it.requiresUserAction() }
        .map { it.toAgentEvent(now, request.automationLevel) }
        .prioritySorted()
        .prioritizedFor(request.scenario)
    val regular = pending
        .filterNot { it.requiresUserAction() }
        .map { it.toAgentEvent(now, request.automationLevel) }
        .prioritySorted()
        .prioritizedFor(request.scenario)
    // Builds one fact per group that has available cards, using the key when the title is blank.
    // For example, a group titled Mail with 3 available cards gives "Mail — 3". The whole summary
    // is null when no card is available.
    val absence = groups.mapNotNull { group ->
        val count = available.count { it.group.key == group.key }.takeIf { it > 0 }
        count?.let { "${group.title.ifBlank { group.key }} — $it" }
    }.let { facts ->
        available.size.takeIf { it > 0 }?.let {
            AgentAbsenceSummary(
                "Пока тебя не было",
                when (urgent.size) {
                    0 -> "Новых решений не требуется."
                    1 -> "Одна карточка требует решения."
                    else -> "${urgent.size} карточки требуют решения."
                },
                facts,
                available.size,
                request.connectedServices.size,
                urgent.size,
                resolved.size
            )
        }
    }
    val greeting = greeting(request.userName, request.communicationStyle, urgent.size)
    // The branches are checked in order. For example, 5 available and 2 urgent skip the first
    // three and give the last line.
    val summary = when {
        available.isEmpty() -> "Сервер пока не передал новых карточек."
        urgent.isEmpty() -> "Получено карточек: ${available.size}. Решений от тебя сейчас не требуется."
        urgent.size == 1 -> "Получено карточек: ${available.size}. Одна требует твоего решения."
        else -> "Получено карточек: ${available.size}. Требуют решения: ${urgent.size}."
    }

    return AgentWorkspace(
        greeting = greeting,
        presenceLine = summary,
        absenceSummary = absence,
        attentionEvents = urgent,
        integrationEvents = regular,
        integrations = emptyList(),
        telecomAccounts = emptyList(),
        calmMessage = when {
            // A calm message is shown only when nothing is urgent; otherwise it is null.
            available.isEmpty() -> "Новых событий пока нет. Лента обновится автоматически."
            urgent.isEmpty() -> "Сейчас нет карточек, требующих твоего решения."
            else -> null
        },
        loadedAt = now,
        staleIntegrationIds = emptySet()
    )
}

private fun GroupedHubCard.toAgentEvent(
    now: Instant,
    automationLevel: AgentAutomationLevel
): AgentEvent {
    val source = card.inferAgentSource()
    val createdAt = card.createdAt.toInstantOr(now)
    val resolved = isCompleted()
    val needsUser = requiresUserAction()
    // Hub actions with an unknown confirm value are dropped before the automation-level filter
    // runs.
    val allActions = card.actions.mapNotNull { it.toAgentAction() }.availableFor(automationLevel)
    // The first primary-styled action wins; otherwise the first available action is promoted.
    val primaryActionIndex = allActions.indexOfFirst { it.style == AgentActionStyle.PRIMARY }
        .takeIf { it >= 0 } ?: allActions.indices.firstOrNull()
    val primaryAction = primaryActionIndex?.let(allActions::getOrNull)
    // With styles [SECONDARY, PRIMARY, DESTRUCTIVE], the primary is index 1 and the secondaries
    // are indices 0 and 2. An empty list gives a null primary and no secondaries.
    val secondaryActions = allActions.filterIndexed { index, _ -> index != primaryActionIndex }
    val title = card.title.trim().ifBlank { "Карточка Ермолая" }
    val body = card.body.trim()
    // Only non-blank values are kept. The map is reused as the chat relatedData and as metadata,
    // plus a backend marker.
    val facts = buildMap {
        card.source.label.trim().takeIf(String::isNotEmpty)?.let { put("Источник", it) }
        group.title.trim().takeIf(String::isNotEmpty)?.let { put("Раздел", it) }
        card.state.trim().takeIf(String::isNotEmpty)?.let { put("Состояние", it) }
    }

    return AgentEvent(
        id = card.id,
        source = source,
        type = card.inferAgentEventType(source),
        priority = card.priority.toAgentPriority(),
        title = title,
        summary = body.ifBlank { "Сервер не передал описание." },
        details = "",
        status = when {
            // Completion is checked first, so a finished card that is also awaiting the user is
            // still resolved. Only the archived state gives DISMISSED; other completed states give
            // RESOLVED.
            resolved && card.state == "archived" -> AgentEventStatus.DISMISSED
            resolved -> AgentEventStatus.RESOLVED
            needsUser -> AgentEventStatus.WAITING_FOR_USER
            group.key == "running" || card.state == "running" -> AgentEventStatus.IN_PROGRESS
            else -> AgentEventStatus.NEW
        },
        createdAt = createdAt,
        updatedAt = createdAt,
        requiresUserAction = needsUser,
        primaryAction = primaryAction,
        secondaryActions = secondaryActions,
        chatContext = AgentChatContext(
            eventId = card.id,
            source = source,
            type = card.inferAgentEventType(source),
            title = title,
            summary = body,
            relatedData = facts,
            suggestedActions = card.actions.map { it.label },
            startPrompt = buildString {
                append("Хочу обсудить карточку «")
                append(title).append("».")
                if (body.isNotBlank()) append(' ').append(body)
            }
        ),
        metadata = facts + ("backend" to "hub"),
        isRead = card.state !in setOf("", "new"),
        isResolved = resolved
    )
}

/**
 * Until setup is completed, every card passes. After that, telecom, mail, calendar and health
 * cards need their integration connected, while documents, smart home and system cards always
 * pass.
 */
private fun GroupedHubCard.isAvailableFor(
    connectedServices: Set<AgentIntegrationType>,
    setupCompleted: Boolean
): Boolean = !setupCompleted || when (card.inferAgentSource()) {
    AgentSource.TELECOM -> AgentIntegrationType.TELECOM in connectedServices
    AgentSource.MAIL -> AgentIntegrationType.MAIL in connectedServices
    AgentSource.CALENDAR -> AgentIntegrationType.CALENDAR in connectedServices
    AgentSource.HEALTH -> AgentIntegrationType.HEALTH in connectedServices
    AgentSource.DOCUMENTS,
    AgentSource.SMART_HOME,
    AgentSource.SYSTEM -> true
}

private fun List<AgentAction>.availableFor(
    automationLevel: AgentAutomationLevel
): List<AgentAction> = when (automationLevel) {
    // OBSERVE keeps read-only actions plus STOP, and STOP is forced to require confirmation.
    // SUGGEST and CONFIRM keep everything but force confirmation on non-read-only actions.
    // AUTOMATIC keeps the hub's own flags.
    AgentAutomationLevel.OBSERVE ->
        filter { it.isReadOnly() || it.kind == AgentActionKind.STOP }
            .map { action -> if (action.isReadOnly()) action else action.copy(requiresConfirmation = true) }
    AgentAutomationLevel.SUGGEST,
    AgentAutomationLevel.CONFIRM ->
        map { action -> if (action.isReadOnly()) action else action.copy(requiresConfirmation = true) }
    AgentAutomationLevel.AUTOMATIC -> this
}

private fun AgentAction.isReadOnly(): Boolean =
    kind in setOf(
        AgentActionKind.VIEW_DETAILS,
        AgentActionKind.VIEW_MAIL,
        AgentActionKind.OPEN_BRIEF,
        AgentActionKind.VIEW_HEALTH,
        AgentActionKind.DISCUSS
    )

/**
 * Priority weight decides first, then scenario matches come first, and the original index breaks
 * ties. For example, two HIGH events where only the second matches swap places, while unmatched
 * equals keep their order.
 */
private fun List<AgentEvent>.prioritizedFor(
    scenario: AgentScenario
): List<AgentEvent> = withIndex().sortedWith(
    compareByDescending<IndexedValue<AgentEvent>> { it.value.priority.weight }
        .thenByDescending { it.value.matches(scenario) }
        .thenBy { it.index }
).map { it.value }

private fun AgentEvent.matches(scenario: AgentScenario): Boolean = when (scenario) {
    AgentScenario.LOW_BALANCE -> type == AgentEventType.BALANCE
    AgentScenario.INTERNET_OFF, AgentScenario.OUTAGE -> type == AgentEventType.OUTAGE
    AgentScenario.IMPORTANT_MAIL -> type == AgentEventType.IMPORTANT_MAIL
    AgentScenario.CALENDAR_CONFLICT -> type == AgentEventType.CALENDAR_CONFLICT
    AgentScenario.SYNC_ERROR -> type == AgentEventType.SYNC_ERROR
    AgentScenario.CALM -> priority == AgentPriority.LOW || type == AgentEventType.RECOMMENDATION
    AgentScenario.FIRST_OPEN -> kindIsReadOnlyOnly()
    AgentScenario.NO_INTEGRATIONS -> source in setOf(
        AgentSource.DOCUMENTS,
        AgentSource.SMART_HOME,
        AgentSource.SYSTEM
    )
    // MULTIPLE_ATTENTION never lifts an event above its equals.
    AgentScenario.MULTIPLE_ATTENTION -> false
}

private fun AgentEvent.kindIsReadOnlyOnly(): Boolean {
    val actions = listOfNotNull(primaryAction) + secondaryActions
    // An event with no actions at all does not count as read-only.
    return actions.isNotEmpty() && actions.all { it.isReadOnly() }
}

/**
 * Either the group key or the card state is enough.
 */
private fun GroupedHubCard.requiresUserAction(): Boolean =
    group.key == "awaiting_user" || card.state == "awaiting_user"

private fun GroupedHubCard.isCompleted(): Boolean =
    group.key == "done" || card.state in setOf("done", "resolved", "archived", "dismissed")

/**
 * Titles and bodies are trimmed and lowercased, and bodies lose trailing punctuation, before
 * comparing them with the weather and no-meetings phrases. A bare weather title matches regardless
 * of source.
 */
internal fun HubCard.isRedundantSummaryCard(): Boolean {
    val normalizedTitle = title.trim().lowercase()
    val normalizedBody = body.trim().lowercase().trimEnd('.', '!', '?')
    val normalizedSource = "${source.type} ${source.label}".trim().lowercase()
    val repeatedSystemWeather = normalizedTitle == "погода"
        || (
            normalizedBody.startsWith("погода:")
                && normalizedSource.containsAny("brief", "document", "system", "погод")
            )
    val repeatedCalendarAbsence = normalizedTitle.contains("без встреч")
        || normalizedBody in setOf(
            "сегодня встреч нет",
            "встреч на сегодня нет",
            "на сегодня встреч нет"
        )
    return repeatedSystemWeather || repeatedCalendarAbsence
}

/**
 * An exact source type match wins first. Otherwise, keyword groups over type, label, title and
 * body are tried in order, so text matching both telecom and mail fragments becomes TELECOM.
 * Without any keyword, the card kind decides between DOCUMENTS and SYSTEM.
 */
private fun HubCard.inferAgentSource(): AgentSource = when (val normalizedType = source.type.trim().lowercase()) {
    "mail", "email", "gmail", "yandex_mail" -> AgentSource.MAIL
    "calendar" -> AgentSource.CALENDAR
    "smart_home", "smarthome", "home" -> AgentSource.SMART_HOME
    "document", "documents", "brief" -> AgentSource.DOCUMENTS
    "health", "fitness" -> AgentSource.HEALTH
    "billing", "isp", "telecom", "network" -> AgentSource.TELECOM
    else -> {
        val probe = "$normalizedType ${source.label} $title $body".lowercase()
        when {
            probe.containsAny("баланс", "тариф", "интернет", "оператор", "сеть") -> AgentSource.TELECOM
            probe.containsAny("письм", "почт", "gmail", "email") -> AgentSource.MAIL
            probe.containsAny("календар", "встреч", "расписан") -> AgentSource.CALENDAR
            probe.containsAny("здоров", "шаг", "сон", "активност") -> AgentSource.HEALTH
            kind in setOf("brief", "task_result") -> AgentSource.DOCUMENTS
            else -> AgentSource.SYSTEM
        }
    }
}

/**
 * The keywords only refine the given source. Telecom without a balance or outage match, and
 * documents, smart home and system cards, all fall to RECOMMENDATION.
 */
private fun HubCard.inferAgentEventType(source: AgentSource): AgentEventType {
    val probe = "$title $body ${this.source.label}".lowercase()
    return when {
        source == AgentSource.TELECOM && probe.containsAny("баланс", "средств", "оплат") -> AgentEventType.BALANCE
        source == AgentSource.TELECOM && probe.containsAny("авари", "не работает", "отключ") -> AgentEventType.OUTAGE
        source == AgentSource.MAIL && probe.containsAny("ошиб", "доступ", "синхрон") -> AgentEventType.SYNC_ERROR
        source == AgentSource.MAIL -> AgentEventType.IMPORTANT_MAIL
        source == AgentSource.CALENDAR && probe.containsAny("конфликт", "пересека") -> AgentEventType.CALENDAR_CONFLICT
        source == AgentSource.CALENDAR -> AgentEventType.CALENDAR_MEETING
        source == AgentSource.HEALTH -> AgentEventType.HEALTH_INSIGHT
        else -> AgentEventType.RECOMMENDATION
    }
}

private fun HubAction.toAgentAction(): AgentAction? {
    // Returning null removes the action from the event entirely. A NONE value means no
    // confirmation, and any other known value requires it.
    if (confirm == HubConfirm.UNKNOWN) return null
    return AgentAction(
        kind = when (id) {
            HubActionId.OPEN -> AgentActionKind.VIEW_DETAILS
            HubActionId.TO_CHAT -> AgentActionKind.DISCUSS
            HubActionId.RETRY -> AgentActionKind.RETRY_SYNC
            HubActionId.STOP -> AgentActionKind.STOP
            HubActionId.ARCHIVE -> AgentActionKind.ARCHIVE
        },
        label = label,
        style = when (style) {
            HubActionStyle.PRIMARY -> AgentActionStyle.PRIMARY
            HubActionStyle.SECONDARY -> AgentActionStyle.SECONDARY
            HubActionStyle.DESTRUCTIVE -> AgentActionStyle.DESTRUCTIVE
        },
        requiresConfirmation = confirm != HubConfirm.NONE
    )
}

/**
 * Several view kinds collapse onto OPEN, while toAgentAction always turns OPEN back into
 * VIEW_DETAILS.
 */
internal fun AgentActionKind.toHubActionId(): HubActionId? = when (this) {
    AgentActionKind.VIEW_DETAILS,
    AgentActionKind.VIEW_MAIL,
    AgentActionKind.OPEN_BRIEF,
    AgentActionKind.CHANGE_SCHEDULE,
    AgentActionKind.VIEW_HEALTH -> HubActionId.OPEN
    AgentActionKind.DISCUSS -> HubActionId.TO_CHAT
    AgentActionKind.RETRY_SYNC -> HubActionId.RETRY
    AgentActionKind.STOP -> HubActionId.STOP
    AgentActionKind.ARCHIVE -> HubActionId.ARCHIVE
    AgentActionKind.PAY -> null
}

/**
 * Lower bounds are inclusive. For example, 85 gives CRITICAL, 70 gives HIGH, and 34 gives LOW.
 */
private fun Int.toAgentPriority(): AgentPriority = when {
    this >= 85 -> AgentPriority.CRITICAL
    this >= 65 -> AgentPriority.HIGH
    this >= 35 -> AgentPriority.MEDIUM
    else -> AgentPriority.LOW
}

// Blank or unparseable timestamps fall back to the given instant.
private fun String.toInstantOr(fallback: Instant): Instant {
    if (isBlank()) return fallback
    // runCatching swallows any parse exception, so malformed text never fails the conversion.
    return runCatching { Instant.parse(this) }.getOrElse { fallback }
}

/**
 * The match is a case-sensitive substring check, which is why callers lowercase their text first.
 */
private fun String.containsAny(vararg values: String): Boolean =
    values.any { value -> contains(value) }
