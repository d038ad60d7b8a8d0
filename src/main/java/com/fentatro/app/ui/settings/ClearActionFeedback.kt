/*
 * Adapts a no-argument callback to the view model's clearActionFeedback call.
 */
package com.fentatro.app.ui.settings

class ClearActionFeedback(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearActionFeedback()
    }
}
