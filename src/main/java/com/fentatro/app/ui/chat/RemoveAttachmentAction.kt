/*
 * Wraps the view model's removeAttachment call as a no-argument callback.
 */
package com.fentatro.app.ui.chat

private class RemoveAttachmentAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.removeAttachment()
    }
}
