/*
 * Converts DeferredExternalActionsState to and from a fixed eight-entry list of strings so Compose
 * state saving can store it. Encoding writes flags as "1" or "0" and empty strings for absent
 * values. Decoding reads the same positions back and rejects any list with the wrong size or
 * version.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.saveable.Saver
import com.fentatro.app.IntentRouter

/**
 * Changing this value makes lists saved under the old value decode to an empty state.
 */
private const val DEFERRED_EXTERNAL_ACTIONS_STATE_VERSION = "1"
private const val FLAG_SET = "1"

internal val DeferredExternalActionsStateSaver: Saver<DeferredExternalActionsState, ArrayList<String>> =
    Saver(
        save = { state -> encodeDeferredExternalActionsState(state) },
        restore = { encoded -> decodeDeferredExternalActionsState(encoded) },
    )

/**
 * Layout: version, start-new-chat flag, draft presence flag, draft, composer action name,
 * open-chat session id, morning brief flag, open notifications flag.
 */
internal fun encodeDeferredExternalActionsState(state: DeferredExternalActionsState): ArrayList<String> {
    val startNewChat = state.pendingStartNewChat
    // Example: a StartNewChat with draft "hi" and no composer action, with nothing else pending,
    // encodes to "1", "1", "1", "hi", "", "", "0", "0".
    return arrayListOf(
        DEFERRED_EXTERNAL_ACTIONS_STATE_VERSION,
        startNewChat.asFlag(),
        startNewChat?.draft.asPresenceFlag(),
        startNewChat?.draft ?: "",
        startNewChat?.composerAction?.name ?: "",
        state.pendingOpenChatSessionId ?: "",
        state.pendingMorningBrief.asFlag(),
        state.pendingOpenNotifications.asFlag(),
    )
}

/** Falls back to an empty state when the size or version does not match. */
internal fun decodeDeferredExternalActionsState(encoded: List<String>): DeferredExternalActionsState {
    if (encoded.size != 8 || encoded[0] != DEFERRED_EXTERNAL_ACTIONS_STATE_VERSION) {
        return DeferredExternalActionsState()
    }
    val startNewChat =
        if (encoded[1] == FLAG_SET) {
            // The separate presence flag keeps a null draft apart from an empty one, and an empty
            // or unknown action name gives a null composer action.
            IntentRouter.Action.StartNewChat(
                encoded[3].takeIf { encoded[2] == FLAG_SET },
                IntentRouter.ComposerLaunchAction.values().firstOrNull { it.name == encoded[4] },
            )
        } else {
            null
        }
    // Whitespace-only ids mean no pending chat, and other ids are kept in their trimmed form.
    val openChatSessionId = encoded[5].trim().takeIf { it.isNotEmpty() }
    return DeferredExternalActionsState(
        startNewChat,
        openChatSessionId,
        encoded[6] == FLAG_SET,
        encoded[7] == FLAG_SET,
    )
}

/**
 * Any non-null value counts as set; here it marks whether a StartNewChat action exists at all.
 */
private fun Any?.asFlag(): String = if (this != null) FLAG_SET else "0"

private fun Boolean.asFlag(): String = if (this) FLAG_SET else "0"

private fun String?.asPresenceFlag(): String = if (this != null) FLAG_SET else "0"
