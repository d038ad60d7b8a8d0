/*
 * Adapts a no-argument callback to the view model's retryLastAction call.
 */
package com.fentatro.app.ui.settings

class RetryLastAction(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLastAction()
    }
}
