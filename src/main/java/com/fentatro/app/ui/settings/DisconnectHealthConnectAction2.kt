/*
 * A second no-argument function value that only forwards to the view model's
 * disconnectHealthConnect.
 */
package com.fentatro.app.ui.settings

private class DisconnectHealthConnectAction2(private val viewModel: SettingsViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.disconnectHealthConnect()
    }
}
