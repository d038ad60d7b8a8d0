/*
 * Projects each UI state onto its session id, title and private-mode flag, in the order
 * ActiveSessionCollector destructures them.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class SessionTripleMapper(
    private val collector: FlowCollector<Triple<String?, String?, Boolean>>,
) : FlowCollector<ChatUiState> {
    override suspend fun emit(state: ChatUiState) {
        collector.emit(Triple(state.sessionId, state.title, state.privateModeEnabled))
    }
}
