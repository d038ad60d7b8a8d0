package com.fentatro.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

/**
 * Reacts to the foreground flag: resume the interrupted reply when it is set, or hand off the
 * active stream to the background when it is cleared.
 */
internal class ChatBackgroundStreamHandler(
    private val model: ChatViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // True resumes an interrupted reply; false hands the active stream off to the background.
        if (value) {
            model.recoverInterruptedReplyIfNeeded()
        } else {
            model.handOffActiveStreamToBackground()
        }
    }
}
