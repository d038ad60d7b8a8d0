/*
 * Collects scroll snapshots and saves each non-null anchor under the active session id; with no
 * session or no anchor, nothing is stored.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class ChatScrollSaver(
    private val activeSessionId: String?
) : FlowCollector<ChatScrollPersistenceSnapshot> {
    override suspend fun emit(value: ChatScrollPersistenceSnapshot) {
        value.anchor?.let { anchor ->
            activeSessionId?.let { ChatScrollPositionStore.save(it, anchor) }
        }
    }
}
