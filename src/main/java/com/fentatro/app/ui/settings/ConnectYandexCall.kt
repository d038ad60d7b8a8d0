/*
 * A suspending function value that connects Yandex through the view model's mail repository and
 * returns once that call completes.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CoroutineScope

private class ConnectYandexCall(private val viewModel: SettingsViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.mailRepository.connectYandex()
    }
}
