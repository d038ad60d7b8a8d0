/*
 * A suspending predicate that treats health connect as connected only when the view model's
 * service reports that it has all permissions.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CoroutineScope

private class HealthConnectConnectedCall(private val viewModel: SettingsViewModel) :
    suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean {
        return viewModel.healthConnectService.hasAllPermissions()
    }
}
