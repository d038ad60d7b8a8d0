/*
 * Asks for a reset whenever the session id changes, including to or from null; two nulls count as
 * equal, so no reset happens.
 */
package com.fentatro.app.ui.chat

internal fun shouldResetChatTransientUi(
    previousSessionId: String?,
    currentSessionId: String?,
): Boolean = previousSessionId != currentSessionId
