package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.chat.ChatRepository
import com.fentatro.app.data.learning.StudyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class SettingsViewModel(
    private val chatRepository: ChatRepository,
    private val studyRepository: StudyRepository,
) : ViewModel() {
    private val _profilePersonalization = MutableStateFlow(ProfilePersonalizationState())
    private var confirmedProfileThemes = emptyList<String>()
    private var briefSettingsSnapshot: BriefSettingsDto? = null
    private val briefSettingsMutationMutex = Mutex()
    private var profileThemeSaveJob: Job? = null

    private fun saveProfileThemes(values: List<String>) {
        val normalized = normalizeProfileThemes(values)
        val current = _profilePersonalization.value
        // Unchanged input sends no request and leaves any pending save running.
        if (normalized == current.themes) {
            return
        }
        // Show the new themes right away; the server result confirms or reverts them.
        _profilePersonalization.value = current.copy(themes = normalized)
        // Cancelling the previous job means only the latest edit reaches the server. A job
        // cancelled during the delay below never calls beginAction.
        profileThemeSaveJob?.cancel()
        profileThemeSaveJob = viewModelScope.launch {
            // Without a session, the optimistic themes are reverted to the last confirmed list
            // before the failure is reported.
            val snapshot = runCatching { requireActiveSession() }.getOrElse { error ->
                _profilePersonalization.value = _profilePersonalization.value.copy(themes = confirmedProfileThemes)
                failAction(
                    "profile-themes",
                    error,
                    "Не удалось сохранить темы",
                ) { saveProfileThemes(normalized) }
                return@launch
            }
            // Debounce quick successive edits before hitting the server.
            delay(180L)
            beginAction(
                "profile-themes",
                "Сохраняю темы",
                retry = { saveProfileThemes(normalized) },
            )
            runCatching {
                // Serializes brief-settings updates so that briefSettingsSnapshot ends up holding
                // the result of the last update to finish under the lock.
                briefSettingsMutationMutex.withLock {
                    withContext(Dispatchers.IO) {
                        chatRepository.updateBriefThemes(snapshot, normalized)
                    }.also { briefSettingsSnapshot = it }
                }
            }
                .onSuccess { dto ->
                    if (isSessionActive(snapshot)) {
                        // If the server returns no themes, the sent list is taken as confirmed.
                        confirmedProfileThemes = normalizeProfileThemes(dto.themes ?: normalized)
                        _profilePersonalization.value = ProfilePersonalizationState(
                            profession = normalizeProfileProfession(dto.profession),
                            themes = confirmedProfileThemes,
                            loaded = true,
                        )
                        finishAction(
                            "profile-themes",
                            "Темы сохранены",
                        )
                    }
                }
                .onFailure { error ->
                    if (error is CancellationException) {
                        // Rethrown so that a job cancelled by a newer edit neither reverts the
                        // themes nor reports a failure.
                        throw error
                    }
                    if (isSessionActive(snapshot)) {
                        _profilePersonalization.value = _profilePersonalization.value.copy(themes = confirmedProfileThemes)
                        failAction(
                            "profile-themes",
                            error,
                            "Не удалось сохранить темы",
                        ) { saveProfileThemes(normalized) }
                    }
                }
        }
    }

    fun clearLocal() {
        viewModelScope.launch {
            beginAction(
                "clear-local",
                "Очищаю локальные данные",
                retry = ::clearLocal,
            )
            runCatching {
                chatRepository.clearLocal()
                // This runs only if the chat clear succeeded. Retry repeats both clears.
                studyRepository.clearLocal()
            }
                .onSuccess {
                    finishAction(
                        "clear-local",
                        "Локальные данные очищены",
                    )
                }
                .onFailure {
                    failAction(
                        "clear-local",
                        it,
                        "Не удалось очистить данные",
                        retry = ::clearLocal,
                    )
                }
        }
    }

}
