/*
 * Adapts a Boolean callback to the view model's setReports call.
 */
package com.fentatro.app.ui.settings

class SetReports(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setReports(enabled)
    }
}
