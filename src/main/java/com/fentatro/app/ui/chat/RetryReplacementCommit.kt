/*
 * Deletes a retried exchange's old messages once its replacement is set up locally, first clearing
 * recovery and progress state keyed by the old assistant message id.
 */
package com.fentatro.app.ui.chat

internal fun retainedRetryReplacementMessageIds(source: RetryReplacementSource?): RetryReplacementMessageIds =
    RetryReplacementMessageIds(
        userMessageId = source?.userMessageId,
        assistantMessageId = source?.assistantMessageId,
    )

internal suspend fun commitRetryReplacementAfterLocalSetup(
    source: RetryReplacementSource?,
    replacementLocallyAccepted: Boolean,
    clearRecovery: (String?) -> Unit,
    clearProgress: (String?) -> Unit,
    deleteSourceMessages: suspend (List<String>) -> Boolean,
): Boolean {
    // Returns false with no side effects when the replacement was not accepted or there are no ids
    // to delete.
    if (!replacementLocallyAccepted || source == null || source.messageIds.isEmpty()) return false
    clearRecovery(source.assistantMessageId)
    clearProgress(source.assistantMessageId)
    return deleteSourceMessages(source.messageIds)
}
