/*
 * Wraps the view model's disconnectMail call as a no-argument function value.
 */
package com.fentatro.app.ui.settings

private class DisconnectMailAction1(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.disconnectMail()
    }
}
