/*
 * Adapts a Boolean callback to the view model's setTaskReminders call.
 */
package com.fentatro.app.ui.settings

class SetTaskReminders(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setTaskReminders(enabled)
    }
}
