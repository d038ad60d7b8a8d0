/*
 * Forwards every attachment background-work snapshot it receives straight to the chat view model,
 * without filtering or changing it.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class AttachmentWorkCollector(
    private val model: ChatViewModel,
) : FlowCollector<AttachmentBackgroundWorkSnapshot> {
    override suspend fun emit(value: AttachmentBackgroundWorkSnapshot) {
        model.handleAttachmentBackgroundWork(value)
    }
}
