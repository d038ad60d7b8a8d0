package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.BriefSettingsDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SettingsViewModel() : ViewModel() {
    var briefSettingsSnapshot: BriefSettingsDto? = null
    private var profileSaveJob: Job? = null
    private val _profilePersonalization = MutableStateFlow(ProfilePersonalizationState())
    private var confirmedProfileThemes: List<String> = emptyList()
    private val briefSettingsMutationMutex = Mutex()

    fun savePersonalization(interests: Set<String>, profession: String) {
        // Unknown interest keys are dropped before saving.
        val normalizedInterests = interests.filter { it in ProfileInterestKeys }.distinct()
        val normalizedProfession = normalizeProfileProfession(profession)
        // Cancelling the previous job and waiting 220 ms debounces rapid calls, so only the last
        // call within that window reaches the server.
        profileSaveJob?.cancel()
        profileSaveJob = viewModelScope.launch {
            delay(220)
            val snapshot = runCatching { requireActiveSession() }.getOrElse { error ->
                failAction("profile-save", error, "Не удалось сохранить профиль") {
                    savePersonalization(normalizedInterests.toSet(), normalizedProfession)
                }
                return@launch
            }
            beginAction(actionId = "profile-save", title = "Сохраняю профиль", message = "Обновляю контекст для Ермолая") {
                savePersonalization(normalizedInterests.toSet(), normalizedProfession)
            }
            // runCatching also catches the cancellation caused by a newer save. onFailure rethrows
            // it, so a superseded save reports no error.
            runCatching {
                // The mutex serializes snapshot mutations, so previousDto is read and
                // briefSettingsSnapshot written without another mutation interleaving.
                briefSettingsMutationMutex.withLock {
                    withContext(Dispatchers.IO) {
                        val previousDto = briefSettingsSnapshot
                        val dto = notificationRepository.saveProfile(
                            interests = normalizedInterests,
                            profession = normalizedProfession
                        )
                        // With no earlier snapshot, the fresh dto also serves as the previous
                        // value.
                        applyCachedProfileThemes(
                            dto = dto,
                            fallbackThemes = confirmedProfileThemes,
                            previous = previousDto ?: dto
                        )
                    }.also { briefSettingsSnapshot = it }
                }
            }.onSuccess { dto ->
                if (isSessionActive(snapshot)) {
                    // Results are applied only if the session captured before the request is still
                    // active.
                    confirmedProfileThemes = normalizeProfileThemes(dto.themes)
                    _profilePersonalization.value =
                        ProfilePersonalizationState(
                            profession = normalizeProfileProfession(dto.profession),
                            themes = confirmedProfileThemes,
                            isLoaded = true
                        )
                    clearCitySuggestions()
                    finishAction("profile-save", "Профиль сохранён", "Ермолай будет учитывать эти данные в ответах")
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (isSessionActive(snapshot)) {
                    failAction("profile-save", error, "Не удалось сохранить профиль") { savePersonalization(normalizedInterests.toSet(), normalizedProfession) }
                }
            }
        }
    }

    fun addProfileTheme(value: String) {
        // Runs of whitespace collapse to one space and the theme is capped at 48 characters, e.g.
        // "  a   b " becomes "a b".
        val theme = value.trim().replace(Regex("\\s+"), " ").take(48)
        if (theme.isBlank()) return
        saveProfileThemes(_profilePersonalization.value.themes + theme)
    }

    fun removeProfileTheme(value: String) {
        // Only exact matches are removed.
        saveProfileThemes(_profilePersonalization.value.themes - value)
    }
}
