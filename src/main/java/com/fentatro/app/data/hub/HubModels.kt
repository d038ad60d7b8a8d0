/*
 * Turns hub wire objects into the domain feed shown to the user. Group conversion calls card
 * conversion, which drops cards with a blank id and fills blank titles and labels with fixed
 * fallback text. Each card's actions go through a filter: unknown action ids are dropped, and a
 * card whose kind is missing from the known set keeps only open and archive actions.
 */
package com.fentatro.app.data.hub

import com.google.gson.JsonObject

/**
 * A kind outside this set still yields a card, but with isKnownKind false and a reduced action
 * list.
 */
private val knownKinds = setOf(
    "brief",
    "task_result",
    "task_running",
    "attention",
    "decision",
    "loop",
    "reminder",
    "system",
)

/**
 * A blank group title falls back to the group key. Cards that fail conversion are removed, so a
 * group can come out empty.
 */
internal fun HubFeedDto.toDomain(): HubFeed =
    HubFeed(
        groups = groups.map { group ->
            HubGroup(
                key = group.key,
                title = group.title.ifBlank { group.key },
                cards = group.cards.mapNotNull { it.toDomain() },
            )
        },
    )

internal fun HubCardDto.toDomain(): HubCard? {
    // Returning null here is how the group mapping drops the card.
    if (id.isBlank()) return null
    val recognized = knownKinds.contains(kind)
    // Cards of an unknown kind only keep actions that are valid for any card.
    val forwardCompatibleActions = setOf(HubActionId.OPEN, HubActionId.ARCHIVE)
    // The limit of three applies after filtering, so dropped actions do not count toward it.
    val parsedActions = actions
        .mapNotNull { action ->
            val actionId = HubActionId.fromWire(action.id)
                ?: return@mapNotNull null
            if (!recognized && actionId !in forwardCompatibleActions) {
                return@mapNotNull null
            }
            // An unrecognized style becomes SECONDARY, while an unrecognized confirm value becomes
            // UNKNOWN rather than NONE. A missing payload becomes an empty object.
            HubAction(
                id = actionId,
                label = action.label.ifBlank { actionId.defaultLabel() },
                style = when (action.style) {
                    "primary" -> HubActionStyle.PRIMARY
                    "destructive" -> HubActionStyle.DESTRUCTIVE
                    else -> HubActionStyle.SECONDARY
                },
                confirm = when (action.confirm) {
                    "simple" -> HubConfirm.SIMPLE
                    "strong" -> HubConfirm.STRONG
                    "none" -> HubConfirm.NONE
                    else -> HubConfirm.UNKNOWN
                },
                payload = action.payload ?: JsonObject(),
            )
        }
        .take(3)
    val sourceDto = source ?: HubSourceDto()
    // A blank session id is treated the same as an absent one.
    val sourceSessionId = sourceDto.session_id?.takeIf { it.isNotBlank() }
    // Priority is clamped, so 150 becomes 100 and -5 becomes 0.
    return HubCard(
        id = id,
        kind = kind,
        isKnownKind = recognized,
        title = title.ifBlank { "Карточка Ермолая" },
        body = body,
        source = HubSource(
            type = sourceDto.type,
            label = sourceDto.label.ifBlank { "Ермолай" },
            sessionId = sourceSessionId,
        ),
        state = state,
        priority = priority.coerceIn(0, 100),
        actions = parsedActions,
        createdAt = created_at,
    )
}

/**
 * The when covers every enum value, so adding a HubActionId value will not compile until a label
 * is added here.
 */
private fun HubActionId.defaultLabel(): String =
    when (this) {
        HubActionId.OPEN -> "Открыть"
        HubActionId.TO_CHAT -> "Обсудить"
        HubActionId.RETRY -> "Повторить"
        HubActionId.STOP -> "Остановить"
        HubActionId.ARCHIVE -> "В архив"
    }
