/*
 * Holds up to four pending external actions as an immutable value; each consume call returns a
 * copy with one slot cleared and the others left intact.
 */
package com.fentatro.app.ui

import com.fentatro.app.IntentRouter

/**
 * Inbound external actions held back until the main UI can handle them.
 *
 * Persisted by [DeferredExternalActionsStateSaver].
 */
internal data class DeferredExternalActionsState(
    val pendingStartNewChat: IntentRouter.Action.StartNewChat? = null,
    val pendingOpenChatSessionId: String? = null,
    val pendingMorningBrief: Boolean = false,
    val pendingOpenNotifications: Boolean = false,
) {
    /**
     * Only null and false count as empty, so an empty session id string still makes this true.
     */
    val hasPendingAction: Boolean
        get() =
            pendingStartNewChat != null ||
                pendingOpenChatSessionId != null ||
                pendingMorningBrief ||
                pendingOpenNotifications

    /**
     * The receiver is unchanged, so callers must keep the returned copy.
     */
    fun consumeStartNewChat(): DeferredExternalActionsState = copy(pendingStartNewChat = null)

    fun consumeOpenChat(): DeferredExternalActionsState = copy(pendingOpenChatSessionId = null)

    fun consumeMorningBrief(): DeferredExternalActionsState = copy(pendingMorningBrief = false)

    fun consumeOpenNotifications(): DeferredExternalActionsState = copy(pendingOpenNotifications = false)
}
