package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.profile.normalizeProfileDisplayName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsViewModel(
) : ViewModel() {
    private val _profilePersonalization = MutableStateFlow(ProfilePersonalizationState())
    private var profileNameSaveGeneration = 0L
    private var citySuggestionGeneration = 0L
    private var briefSettingsSnapshot: BriefSettingsDto? = null
    private var confirmedProfileThemes: List<String> = emptyList()

    fun loadProfilePersonalization(forceRefresh: Boolean = false) {
        val currentState = _profilePersonalization.value
        // Skip while a load is running, or when data is already loaded unless forceRefresh is set.
        if (currentState.isLoading || currentState.isLoaded && !forceRefresh) return
        viewModelScope.launch {
            val snapshot = try {
                requireActiveSession()
            } catch (throwable: Throwable) {
                _profilePersonalization.value = currentState.copy(
                    isLoading = false,
                    errorMessage = throwable.message
                )
                return@launch
            }
            _profilePersonalization.value = currentState.copy(isLoading = true, errorMessage = null)
            val result = runCatching { withContext(Dispatchers.IO) { loadBriefSettings(snapshot) } }
            val brief = result.getOrNull()
            if (brief != null) {
                // A result is applied only while the session captured at start is still active, so
                // a sign-out during loading drops it.
                if (isSessionActive(snapshot)) {
                    briefSettingsSnapshot = brief
                    confirmedProfileThemes = normalizeProfileThemes(brief.themes)
                    _profilePersonalization.value = ProfilePersonalizationState(
                        profession = normalizeProfileProfession(brief.profession),
                        themes = confirmedProfileThemes,
                        isLoaded = true
                    )
                }
                return@launch
            }
            val throwable = result.exceptionOrNull() ?: return@launch
            if (isSessionActive(snapshot)) {
                _profilePersonalization.value = currentState.copy(
                    isLoading = false,
                    isLoaded = false,
                    errorMessage = throwable.localizedMessage?.takeIf
                    { it.isNotBlank() } ?: "Не удалось загрузить профессию"
                )
            }
        }
    }

    private var citySuggestionJob: Job? = null

    private val _citySuggestions = MutableStateFlow(CitySuggestionState())

    fun searchCities(query: String) {
        // The generation is bumped before cancelling, so an older search can be told apart from
        // the current one.
        val generation = ++citySuggestionGeneration
        citySuggestionJob?.cancel()
        // Trimmed and capped at 64 chars; "  M " becomes "M", which is under 2 chars, so
        // suggestions are reset without a search.
        val q = query.trim().take(64)
        if (q.length < 2) {
            _citySuggestions.value = CitySuggestionState(query = q)
            return
        }
        citySuggestionJob = viewModelScope.launch {
            runCitySearch(generation, q)
        }
    }

    fun clearCitySuggestions() {
        // Bumping the generation makes any search started earlier stale.
        citySuggestionGeneration++
        citySuggestionJob?.cancel()
        _citySuggestions.value = CitySuggestionState()
    }

    fun saveDisplayName(name: String) {
        val displayName = normalizeProfileDisplayName(name)
        // A name that is blank after normalization is not saved.
        if (displayName.isBlank()) return
        val generation = ++profileNameSaveGeneration
        // UNDISPATCHED starts the save on the caller's thread right away, and NonCancellable keeps
        // it running even if viewModelScope is cancelled when the ViewModel is cleared.
        viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            withContext(NonCancellable) {
                persistDisplayName(displayName, generation)
            }
        }
    }
}

data class ProfilePersonalizationState(
    val profession: String = "",
    val themes: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val errorMessage: String? = null
)
