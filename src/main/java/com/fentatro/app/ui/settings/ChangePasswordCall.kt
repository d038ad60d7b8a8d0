/*
 * Wraps a password change as a suspending function value that forwards the current and new
 * passwords to the view model's auth repository.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CoroutineScope

private class ChangePasswordCall(
    private val viewModel: SettingsViewModel,
    private val currentPassword: String,
    private val newPassword: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.authRepository.changePassword(currentPassword, newPassword)
    }
}
