/*
 * Mirrors one session's stored messages into ChatViewModel state. collectLatest cancels an
 * unfinished block when a newer list arrives. Each list gets the active stream overlaid, hidden
 * media removed and web-search panels merged. Then stopped-panel overrides that fit the session
 * and auth state are applied and pruned.
 */
package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.collectLatest

internal class ChatSessionMessageObserver(
    private val viewModel: ChatViewModel,
) {
    suspend fun invoke(sessionId: String) {
        viewModel.repository.observeMessages(sessionId).collectLatest { loadedMessages ->
            if (viewModel._state.value.privateModeEnabled) return@collectLatest
            // The auth session is read only when overrides exist. A null snapshot gives appliesTo
            // Long.MIN_VALUE and false.
            val authenticationSnapshot = if (viewModel.stoppedWebSearchPanelOverrides.isEmpty()) {
                null
            } else {
                viewModel.tokenStore.currentSession()
            }
            val current = viewModel._state.value
            // State is read again after the suspending lookup, so a list for a session that is no
            // longer current is dropped.
            if (current.sessionId != sessionId) return@collectLatest
            val withStreaming = overlayActiveChatStream(loadedMessages, viewModel.streamingCoordinator.active, sessionId)
            val visibleMessages = viewModel.repository.removeHiddenMedia(withStreaming)
            val mergedPanels = mergeWebSearchPanelsForVisibleMessages(
                visibleMessages,
                current.webSearchPanels,
            )
            // The latest panel belongs to the last visible message that has one.
            val latestPanel = visibleMessages.asReversed().firstNotNullOfOrNull { mergedPanels[it.id] }
            var nextState = current.copy(
                messages = visibleMessages,
                webSearchPanels = mergedPanels,
                lastWebSearch = latestPanel,
            )
            val activeAuthSnapshot = authenticationSnapshot
            val applicableOverrides = viewModel.stoppedWebSearchPanelOverrides.values
                .filter { override ->
                    override.appliesTo(
                        sessionId,
                        activeAuthSnapshot?.epoch ?: Long.MIN_VALUE,
                        !activeAuthSnapshot?.accessToken.isNullOrBlank(),
                    )
                }
            applicableOverrides.forEach { override ->
                nextState = nextState.withStoppedWebSearchPanel(override.messageId, override.retainedPanel)
            }
            viewModel._state.value = nextState
            applicableOverrides
                .filter { override -> override.isSatisfiedBy(loadedMessages) }
                .forEach { override ->
                    if (viewModel.stoppedWebSearchPanelOverrides[override.messageId] == override) {
                        viewModel.stoppedWebSearchPanelOverrides.remove(override.messageId)
                    }
                }
            // A blank token removes every override. Otherwise only overrides with another epoch
            // are removed.
            if (activeAuthSnapshot != null) {
                // Drop overrides that belong to another or signed-out auth session.
                viewModel.stoppedWebSearchPanelOverrides.entries.removeAll { (_, override) ->
                    override.authEpoch != activeAuthSnapshot.epoch || activeAuthSnapshot.accessToken.isNullOrBlank()
                }
            }
        }
    }
}
