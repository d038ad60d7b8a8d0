/*
 * Receives response progress stages and hands each non-null one to the view model, so a null stage
 * leaves the model untouched.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.chat.ChatResponseProgressStage

import kotlinx.coroutines.flow.FlowCollector

internal class ResponseProgressCollector(
    private val model: ChatViewModel,
) : FlowCollector<ChatResponseProgressStage?> {
    override suspend fun emit(value: ChatResponseProgressStage?) {
        value?.let(model::updateCurrentResponseProgress)
    }
}
