/*
 * Adapts a Boolean callback to the view model's setConnectionErrors toggle call.
 */
package com.fentatro.app.ui.settings

class SetConnectionErrors(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setConnectionErrors(enabled)
    }
}
