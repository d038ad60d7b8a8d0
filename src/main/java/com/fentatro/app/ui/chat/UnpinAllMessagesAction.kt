/*
 * Wraps the view model's unpin-all call as a no-argument function.
 */
package com.fentatro.app.ui.chat

private class UnpinAllMessagesAction(
    private val viewModel: ChatViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.unpinAllMessages()
    }
}
