/*
 * Checks on the IO dispatcher whether Health Connect is available and fully permitted, then writes
 * the results into the model's state flows. With feedback on, the work is bracketed by the model's
 * begin, finish or fail action calls under one action id. The begin and fail calls also take a
 * callback that reruns this refresh with feedback. Without feedback the state is updated silently.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshHealthConnectTask(
    private val showFeedback: Boolean,
    private val model: SettingsViewModel
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (showFeedback) {
            model.beginAction(
                actionId = "health-refresh",
                title = "Обновляю данные здоровья"
            ) { model.refreshHealthConnect(showFeedback = true) }
        }
        // Any exception from the IO checks other than cancellation lands in onFailure rather than propagating.
        runCatching {
            withContext(Dispatchers.IO) {
                val available = model.healthConnectService.isAvailable()
                // Permissions are only queried when the service is available, so an unavailable
                // service yields the pair false, false.
                val permissions = if (available) model.healthConnectService.hasAllPermissions() else false
                available to permissions
            }
        }.onSuccess { (available, permissions) ->
            model._healthAvailable.value = available
            model._healthConnected.value = permissions
            if (showFeedback) {
                // The same "health-refresh" id pairs this finish with the beginAction above.
                model.finishAction(
                    actionId = "health-refresh",
                    title = "Данные здоровья обновлены",
                    message = if (permissions) "Health Connect подключён" else "Health Connect не подключён"
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // A failed check counts as not connected; with feedback the UI gets a retry.
            model._healthConnected.value = false
            // On failure _healthAvailable keeps its earlier value; only the connected flag is
            // cleared.
            if (showFeedback) {
                model.failAction(
                    actionId = "health-refresh",
                    error = throwable,
                    title = "Не удалось обновить здоровье"
                ) { model.refreshHealthConnect(showFeedback = true) }
            }
        }
    }
}
