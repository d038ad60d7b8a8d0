/*
 * Wraps the view model's connectYandex call as a no-argument function value.
 */
package com.fentatro.app.ui.settings

private class ConnectYandexAction1(private val viewModel: SettingsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.connectYandex()
    }
}
