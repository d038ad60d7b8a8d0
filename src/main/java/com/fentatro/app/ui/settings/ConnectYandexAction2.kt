/*
 * A second no-argument function value that only forwards to the view model's connectYandex.
 */
package com.fentatro.app.ui.settings

private class ConnectYandexAction2(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.connectYandex()
    }
}
