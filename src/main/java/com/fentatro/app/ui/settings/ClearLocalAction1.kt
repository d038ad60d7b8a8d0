/*
 * Wraps the view model's clearLocal call as a no-argument function value.
 */
package com.fentatro.app.ui.settings

private class ClearLocalAction1(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearLocal()
    }
}
