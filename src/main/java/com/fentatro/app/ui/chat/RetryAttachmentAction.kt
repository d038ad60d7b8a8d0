/*
 * Wraps the view model's retryAttachment call as a no-argument callback.
 */
package com.fentatro.app.ui.chat

private class RetryAttachmentAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryAttachment()
    }
}
