/*
 * Logs out through the model's auth repository, running the call on the IO dispatcher so callers
 * need not switch threads.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LogoutTask(
    private val model: SettingsViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        withContext(Dispatchers.IO) {
            model.authRepository.logout()
        }
    }
}
