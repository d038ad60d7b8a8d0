/*
 * Wraps the view model's retryLastMessage call as a no-argument callback.
 */
package com.fentatro.app.ui.chat

private class RetryLastSendAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLastMessage()
    }
}
