/*
 * Collects the message ids of all pending media generations as a set without duplicates.
 */
package com.fentatro.app.ui.chat

internal class ChatPendingGenerationMessageIdsLoader(
    private val viewModel: ChatViewModel,
) {
    suspend fun load(): Set<String> = viewModel.pendingMediaGenerationStore.all().map { it.messageId }.toSet()
}
