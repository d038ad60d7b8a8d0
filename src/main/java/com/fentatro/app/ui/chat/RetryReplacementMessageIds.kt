/*
 * Holds the user and assistant message ids kept from a retry source.
 */
package com.fentatro.app.ui.chat

internal data class RetryReplacementMessageIds(
    val userMessageId: String?,
    val assistantMessageId: String?,
)
