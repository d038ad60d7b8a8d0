/*
 * A second no-argument function value that only forwards to the view model's connectGmail.
 */
package com.fentatro.app.ui.settings

private class ConnectGmailAction2(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.connectGmail()
    }
}
