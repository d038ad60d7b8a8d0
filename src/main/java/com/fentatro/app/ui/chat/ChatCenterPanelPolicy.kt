/*
 * Decides what the chat's center island shows. It picks the memory facts cited by the latest
 * assistant reply, builds the island's secondary text, ranks the island actions, and toggles the
 * open panel from the chosen action.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.api.MemoryUsedFact
import com.fentatro.app.domain.models.ChatMessage

internal fun latestChatCenterMemoryAffordance(
    messages: List<ChatMessage>,
    privateModeEnabled: Boolean,
    requestInFlight: Boolean,
    responseFailed: Boolean
): ChatCenterMemoryAffordance? {
    if (privateModeEnabled || requestInFlight || responseFailed) return null
    // System messages are skipped, so the result rests on the last message the user sees, and it
    // must be a finished assistant reply.
    val lastVisible = messages.lastOrNull { it.role != ChatMessage.Role.System } ?: return null
    if (lastVisible.role != ChatMessage.Role.Assistant) return null
    if (
        lastVisible.streaming ||
        lastVisible.isGeneratingMedia ||
        lastVisible.privateSession ||
        lastVisible.content.trim() == MANUALLY_STOPPED_REPLY_TEXT
    ) return null
    // Facts whose id is blank after trimming are dropped, and duplicate ids keep the first. For
    // example, ids " a", "a" and "" give one fact "a".
    val safeFacts: List<MemoryUsedFact> = lastVisible.memoryUsed
        .mapNotNull { fact ->
            val id = fact.id.trim().takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            fact.copy(id = id, label = fact.label.trim())
        }
        .distinctBy { it.id }
    if (safeFacts.isEmpty()) return null
    return ChatCenterMemoryAffordance(
        messageId = lastVisible.id,
        facts = safeFacts
    )
}

internal fun memoryIndicatorLabel(factCount: Int): String =
    "Память · $factCount"

internal fun shouldShowChatCenterMemoryGlyph(memoryFactCount: Int?): Boolean =
    memoryFactCount != null && memoryFactCount > 0

internal fun chatCenterIslandSecondaryText(
    statusText: String,
    memoryFactCount: Int?
): String {
    return if (shouldShowChatCenterMemoryGlyph(memoryFactCount)) {
        "${memoryIndicatorLabel(memoryFactCount!!)}  •  $statusText"
    } else {
        statusText
    }
}

internal fun chatCenterIslandAction(
    voiceSurfaceOwnsIsland: Boolean,
    hasAgentContext: Boolean,
    conversationMapAvailable: Boolean,
    memoryAvailable: Boolean = false,
    currentPanel: ChatCenterPanel = ChatCenterPanel.None
): ChatCenterIslandAction = when {
    // Branch order sets the priority. An open panel keeps its action while still available;
    // otherwise memory beats agent context, which beats the map. An open Files panel hides every
    // action.
    voiceSurfaceOwnsIsland -> ChatCenterIslandAction.None
    currentPanel == ChatCenterPanel.Files -> ChatCenterIslandAction.None
    currentPanel == ChatCenterPanel.AgentContext && hasAgentContext -> ChatCenterIslandAction.AgentContext
    currentPanel == ChatCenterPanel.ConversationMap && conversationMapAvailable -> ChatCenterIslandAction.ConversationMap
    currentPanel == ChatCenterPanel.Memory && memoryAvailable -> ChatCenterIslandAction.Memory
    memoryAvailable -> ChatCenterIslandAction.Memory
    hasAgentContext -> ChatCenterIslandAction.AgentContext
    conversationMapAvailable -> ChatCenterIslandAction.ConversationMap
    else -> ChatCenterIslandAction.None
}

internal fun toggleChatCenterPanel(
    current: ChatCenterPanel,
    action: ChatCenterIslandAction
): ChatCenterPanel = when (action) {
    // Picking the already open panel closes it, so the island button toggles.
    ChatCenterIslandAction.None -> ChatCenterPanel.None
    ChatCenterIslandAction.Memory -> if (current == ChatCenterPanel.Memory) ChatCenterPanel.None else ChatCenterPanel.Memory
    ChatCenterIslandAction.AgentContext -> if (current == ChatCenterPanel.AgentContext) ChatCenterPanel.None else ChatCenterPanel.AgentContext
    ChatCenterIslandAction.ConversationMap -> if (current == ChatCenterPanel.ConversationMap) ChatCenterPanel.None else ChatCenterPanel.ConversationMap
}

internal fun conversationNavigatorTargetIndex(
    visibleMessages: List<ChatMessage>,
    messageId: String,
    leadingItemCount: Int
): Int? {
    val index = visibleMessages.indexOfFirst { it.id == messageId }
    // Returns null for an unknown id, and a negative leading count counts as zero. For example,
    // index 2 with 3 leading items gives 5.
    return index.takeIf { it >= 0 }?.plus(leadingItemCount.coerceAtLeast(0))
}
