/*
 * A second no-argument function value that only forwards to the view model's disconnectMail.
 */
package com.fentatro.app.ui.settings

private class DisconnectMailAction2(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.disconnectMail()
    }
}
