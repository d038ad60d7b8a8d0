/*
 * Wraps the view model's disconnectHealthConnect call as a no-argument function value.
 */
package com.fentatro.app.ui.settings

private class DisconnectHealthConnectAction1(private val viewModel: SettingsViewModel) :
    () -> Unit {
    override fun invoke() {
        viewModel.disconnectHealthConnect()
    }
}
