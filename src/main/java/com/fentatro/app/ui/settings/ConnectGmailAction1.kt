/*
 * Wraps the view model's connectGmail call as a no-argument function value.
 */
package com.fentatro.app.ui.settings

private class ConnectGmailAction1(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.connectGmail()
    }
}
