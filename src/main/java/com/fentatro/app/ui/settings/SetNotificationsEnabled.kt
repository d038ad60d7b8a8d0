/*
 * Adapts a Boolean callback to the view model's setNotificationsEnabled toggle call.
 */
package com.fentatro.app.ui.settings

class SetNotificationsEnabled(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setNotificationsEnabled(enabled)
    }
}
