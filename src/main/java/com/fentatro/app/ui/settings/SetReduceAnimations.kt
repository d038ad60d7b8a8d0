/*
 * Adapts a Boolean callback to the view model's setReduceAnimations toggle call.
 */
package com.fentatro.app.ui.settings

class SetReduceAnimations(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setReduceAnimations(enabled)
    }
}
