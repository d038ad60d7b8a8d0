/*
 * A suspending function value that hands deletion of all data to the view model's auth repository
 * and finishes when that call returns.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CoroutineScope

private class DeleteAllDataCall(private val viewModel: SettingsViewModel) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.authRepository.deleteAllData()
    }
}
