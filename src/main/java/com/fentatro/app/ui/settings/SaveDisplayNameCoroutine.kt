/*
 * Saves a normalized display name through profileIdentityRepository and reports it as the
 * "profile-name" action. Each save carries the generation it was started with. If a newer save has
 * since changed profileNameSaveGeneration, this save still completes, but its success or failure
 * report is dropped, so only the latest attempt drives the UI.
 */
package com.fentatro.app.ui.settings

import java.util.concurrent.CancellationException

internal class SaveDisplayNameCoroutine(
    private val model: SettingsViewModel,
    private val normalizedName: String,
    private val saveGeneration: Long,
) {
    suspend fun save() {
        // Read before beginAction and passed to the repository as the session this save was
        // started under.
        val expectedSession = model.tokenStore.currentSession()
        model.beginAction(
            actionId = "profile-name",
            title = "Сохраняю имя",
            message = "Обновляю профиль Ермолая",
            retry = { model.saveDisplayName(normalizedName) },
        )
        runCatching {
            model.profileIdentityRepository.saveDisplayName(normalizedName, expectedSession)
        }.onSuccess { savedName ->
            if (saveGeneration == model.profileNameSaveGeneration) {
                model.finishAction(
                    actionId = "profile-name",
                    title = "Имя сохранено",
                    message = "Ермолай будет обращаться к вам: " + savedName,
                )
            }
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            if (saveGeneration == model.profileNameSaveGeneration) {
                model.failAction(
                    actionId = "profile-name",
                    error = throwable,
                    title = "Не удалось сохранить имя",
                    retry = { model.saveDisplayName(normalizedName) },
                )
            }
        }
    }
}
