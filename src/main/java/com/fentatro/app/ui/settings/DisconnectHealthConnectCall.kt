/*
 * A suspending function value that disconnects the view model's health connect service, and any
 * exception from disconnect reaches the caller.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CoroutineScope

private class DisconnectHealthConnectCall(private val viewModel: SettingsViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.healthConnectService.disconnect()
    }
}
