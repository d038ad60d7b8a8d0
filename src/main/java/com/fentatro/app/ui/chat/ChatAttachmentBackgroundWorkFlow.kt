package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ChatAttachmentBackgroundWorkFlow(
    private val source: Flow<ChatUiState>,
) : Flow<AttachmentBackgroundWorkSnapshot> {
    override suspend fun collect(collector: FlowCollector<AttachmentBackgroundWorkSnapshot>) {
        // Each collection wraps its collector in a new AttachmentWorkMapper.
        source.collect(AttachmentWorkMapper(collector))
    }
}
