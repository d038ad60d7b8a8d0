/*
 * Adapts a Boolean callback to the view model's setCompletedTasks call.
 */
package com.fentatro.app.ui.settings

class SetCompletedTasks(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setCompletedTasks(enabled)
    }
}
