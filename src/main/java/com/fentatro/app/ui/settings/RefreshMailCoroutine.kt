/*
 * Reloads the mail connection status on the IO dispatcher and stores it in the model's
 * _mailStatus. When showFeedback is set, the refresh runs as a begin, then finish or fail,
 * sequence under the "mail-refresh" action id, so the UI can show progress, the connected address
 * or an error with a retry.
 */
package com.fentatro.app.ui.settings

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RefreshMailCoroutine(
    private val showFeedback: Boolean,
    private val model: SettingsViewModel,
) {
    suspend fun refresh() {
        if (showFeedback) {
            model.beginAction(
                actionId = "mail-refresh",
                title = "Проверяю подключение почты",
                retry = { model.refreshMail(showFeedback = true) },
            )
        }
        // runCatching would also catch coroutine cancellation, so onFailure rethrows
        // CancellationException; any other error leaves _mailStatus at its previous value.
        runCatching {
            withContext(Dispatchers.IO) {
                MailStatusLoader(model)(this)
            }
        }.onSuccess { status ->
            model._mailStatus.value = status
            if (showFeedback) {
                model.finishAction(
                    actionId = "mail-refresh",
                    title = "Статус почты обновлён",
                    message = status.email ?: "Почта не подключена",
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            if (showFeedback) {
                model.failAction(
                    actionId = "mail-refresh",
                    error = throwable,
                    title = "Не удалось проверить почту",
                    retry = { model.refreshMail(showFeedback = true) },
                )
            }
        }
    }
}
