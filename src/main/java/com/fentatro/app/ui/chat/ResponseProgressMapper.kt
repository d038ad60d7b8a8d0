/*
 * Maps each chat UI state to one response progress stage for the downstream collector, consulting
 * the view model as well as the state.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatResponseProgressStage

import kotlinx.coroutines.flow.FlowCollector

internal class ResponseProgressMapper(
    private val collector: FlowCollector<ChatResponseProgressStage?>,
    private val model: ChatViewModel,
) : FlowCollector<ChatUiState> {
    override suspend fun emit(state: ChatUiState) {
        collector.emit(
            if (model.pendingResume != null) {
                ChatResponseProgressStage.Recovering
            } else {
                state.responseProgressStage()
            },
        )
    }
}
