/*
 * A second no-argument function value that only forwards to the view model's clearLocal.
 */
package com.fentatro.app.ui.settings

private class ClearLocalAction2(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearLocal()
    }
}
