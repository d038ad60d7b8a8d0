package com.fentatro.app.ui.chat

/**
 * Tracks the known message ids. Each call to [consume] returns the ids that were not known
 * before it and then replaces the known ids with the current ones.
 */
internal class ChatMessageEntryRegistry(initialMessageIds: Collection<String>) {
    private val knownMessageIds = initialMessageIds.toMutableSet()

    fun consume(currentMessageIds: Collection<String>): Set<String> {
        val currentIds = currentMessageIds.toSet()
        val entering = currentIds - knownMessageIds
        // Known ids become exactly the current ones, so an id that disappears and later returns
        // counts as entering again.
        knownMessageIds.retainAll(currentIds)
        knownMessageIds.addAll(currentIds)
        return entering
    }
}
