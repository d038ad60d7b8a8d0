package com.fentatro.app.ui.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Refreshes the stored mail status. showFeedback only controls whether progress, success and
 * failure are reported, and retries always report.
 */
private class RefreshMailCoroutine(
    private val showFeedback: Boolean,
    private val model: SettingsViewModel,
) {
    suspend fun refresh() {
        if (showFeedback) {
            model.beginAction(
                operationId = "mail-refresh",
                message = "Проверяю подключение почты",
                onRetry = { model.refreshMail(showFeedback = true) },
            )
        }
        // On failure the previous status is kept, and without feedback the error is not surfaced.
        runCatching {
            withContext(Dispatchers.IO) {
                fetchMailStatus(model = model)
            }
        }.onSuccess { status ->
            model._mailStatus.value = status
            if (showFeedback) {
                model.finishAction(
                    operationId = "mail-refresh",
                    message = "Статус почты обновлён",
                    detail = status.email ?: "Почта не подключена",
                )
            }
        }.onFailure { throwable ->
            if (showFeedback) {
                model.failAction(
                    operationId = "mail-refresh",
                    throwable = throwable,
                    fallback = "Не удалось проверить почту",
                    onRetry = { model.refreshMail(showFeedback = true) },
                )
            }
        }
    }
}
