/*
 * Adapts a Boolean callback to the view model's setChatReplies call.
 */
package com.fentatro.app.ui.settings

class SetChatReplies(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setChatReplies(enabled)
    }
}
