package com.fentatro.app.ui.settings

import java.util.concurrent.CancellationException

private class SaveDisplayNameCoroutine(
    private val model: SettingsViewModel,
    private val normalizedName: String,
    private val saveGeneration: Long,
) {
    suspend fun save() {
        // Captured before the save starts and passed to the repository, so the write is tied to
        // this session.
        val expectedSession = model.tokenStore.currentSession()
        model.beginAction(
            operationId = "profile-name",
            message = "Сохраняю имя",
            detail = "Обновляю профиль Ермолая",
            onRetry = { model.saveDisplayName(normalizedName) },
        )
        // Cancellation is rethrown instead of reported. Only a save whose generation is still
        // current reports its outcome, so a slower earlier save cannot overwrite a newer one's
        // status.
        runCatching {
            model.profileIdentityRepository.saveDisplayName(normalizedName, expectedSession)
        }.onSuccess { savedName ->
            if (saveGeneration == model.profileNameSaveGeneration) {
                model.finishAction(
                    operationId = "profile-name",
                    message = "Имя сохранено",
                    detail = "Ермолай будет обращаться к вам: " + savedName,
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            if (saveGeneration == model.profileNameSaveGeneration) {
                model.failAction(
                    operationId = "profile-name",
                    throwable = throwable,
                    fallback = "Не удалось сохранить имя",
                    onRetry = { model.saveDisplayName(normalizedName) },
                )
            }
        }
    }
}
