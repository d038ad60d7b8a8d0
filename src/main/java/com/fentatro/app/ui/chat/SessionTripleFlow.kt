/*
 * Wraps a UI-state flow so that collecting it yields one triple of session id, title and
 * private-mode flag per state.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SessionTripleFlow(
    private val flow: Flow<ChatUiState>,
) : Flow<Triple<String?, String?, Boolean>> {
    override suspend fun collect(collector: FlowCollector<Triple<String?, String?, Boolean>>) {
        flow.collect(SessionTripleMapper(collector))
    }
}
