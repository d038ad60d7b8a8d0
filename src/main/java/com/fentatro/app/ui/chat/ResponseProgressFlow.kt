/*
 * Adapts a chat UI-state flow into a flow of response progress stages; nothing runs until collect,
 * which then collects the source through a per-state mapper.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatResponseProgressStage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ResponseProgressFlow(
    private val flow: Flow<ChatUiState>,
    private val model: ChatViewModel,
) : Flow<ChatResponseProgressStage?> {
    override suspend fun collect(collector: FlowCollector<ChatResponseProgressStage?>) {
        flow.collect(ResponseProgressMapper(collector, model))
    }
}
