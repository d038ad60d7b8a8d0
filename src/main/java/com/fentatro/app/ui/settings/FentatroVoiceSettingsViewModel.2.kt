/*
 * The view model keeps the voice settings screen's state in one StateFlow. That state is fed by
 * the stored voice name from preferences and by the voice list loaded from the Android catalog
 * under a timeout. Both the preference collector and refresh call migrateLegacyVoiceSelection, so
 * whichever of them finishes second rewrites a stored name that effectiveFentatroVoiceName
 * resolves differently. Selections are written only to preferences and come back into state
 * through the collector. Previews run one at a time, and each one cancels and awaits the previous
 * job first.
 */
package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.prefs.AppPreferences
import com.fentatro.app.data.voice.normalizedFentatroVoiceName
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

@HiltViewModel
class FentatroVoiceSettingsViewModel @Inject constructor(
    private val preferences: AppPreferences,
    private val voiceCatalog: AndroidFentatroVoiceCatalog
) : ViewModel() {

    private val _state = MutableStateFlow(FentatroVoiceSettingsUiState())
    val state: StateFlow<FentatroVoiceSettingsUiState> = _state.asStateFlow()
    /**
     * Holds the latest preview so that the next call can cancel it.
     */
    private var previewJob: Job? = null

    init {
        viewModelScope.launch {
            preferences.fentatroVoiceName.collect { selected ->
                _state.update { it.copy(selectedVoiceName = selected, selectionLoaded = true) }
                // Migration needs both the selection and the options, and this call covers the
                // case where the options arrived first.
                migrateLegacyVoiceSelection()
            }
        }
        refresh()
    }

    fun refresh() {
        // Skips only when a load is running and options already exist, so with an empty list a
        // second call starts another load.
        if (_state.value.loading && _state.value.options.isNotEmpty()) return
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val voices = withTimeout(VOICE_INVENTORY_TIMEOUT_MILLIS) {
                    voiceCatalog.loadRussianVoices()
                }
                val options = buildFentatroVoiceOptions(voices)
                _state.update {
                    it.copy(
                        options = options,
                        loading = false,
                        error = options.takeIf(List<*>::isEmpty)
                            ?.let { "Голоса Ермолая 1–5 недоступны. Включите их в настройках синтеза речи Android." }
                    )
                }
                migrateLegacyVoiceSelection()
            } catch (_: TimeoutCancellationException) {
                _state.update {
                    it.copy(
                        options = emptyList(),
                        loading = false,
                        error = "Android не ответил вовремя. Обновите список голосов ещё раз."
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Throwable) {
                _state.update {
                    it.copy(
                        options = emptyList(),
                        loading = false,
                        error = "Не удалось получить голоса Android. Обновите список ещё раз."
                    )
                }
            }
        }
    }

    fun selectVoice(name: String?) {
        val selected = normalizedFentatroVoiceName(name)
        val state = state.value
        // A non-null name must be among the loaded options or the call is ignored, while null
        // means automatic and always passes.
        if (selected != null && state.options.none { it.name == selected }) return
        // State is not touched here; the new name comes back through the preferences collector in
        // init.
        val persisted = effectiveFentatroVoiceName(state.options, selected)
        viewModelScope.launch { preferences.setFentatroVoiceName(persisted) }
    }

    fun previewVoice(name: String?) {
        val selected = normalizedFentatroVoiceName(name)
        val state = state.value
        if (selected != null && state.options.none { it.name == selected }) return
        val previousJob = previewJob
        // Null is mapped to a sentinel key so that an automatic preview differs from no preview in
        // previewingSelection.
        val selectionKey = selected ?: AUTOMATIC_PREVIEW_KEY
        previewJob = viewModelScope.launch {
            // Awaiting the old job lets its finally block run before this job sets its own key.
            previousJob?.cancelAndJoin()
            _state.update { it.copy(previewingSelection = selectionKey, error = null) }
            try {
                withTimeout(VOICE_PREVIEW_TIMEOUT_MILLIS) { voiceCatalog.preview(selected) }
            } catch (_: TimeoutCancellationException) {
                _state.update { it.copy(error = "Прослушивание не началось вовремя. Попробуйте другой голос.") }
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Throwable) {
                _state.update { it.copy(error = "Не удалось воспроизвести этот голос. Попробуйте другой.") }
            } finally {
                _state.update {
                    // Clears the key only if it is still this job's, so a newer preview keeps its
                    // marker.
                    if (it.previewingSelection == selectionKey) it.copy(previewingSelection = null) else it
                }
            }
        }
    }

    private suspend fun migrateLegacyVoiceSelection() {
        val current = _state.value
        if (!current.selectionLoaded || current.options.isEmpty()) return
        // A null result means there is nothing to store.
        val resolved = effectiveFentatroVoiceName(current.options, current.selectedVoiceName) ?: return
        if (resolved != current.selectedVoiceName) {
            // Persist the resolved voice when it differs from the stored selection.
            preferences.setFentatroVoiceName(resolved)
        }
    }

    private companion object {
        /**
         * Both timeouts are in milliseconds: 12 seconds for loading the voice list and 20 seconds
         * for a preview call.
         */
        const val VOICE_INVENTORY_TIMEOUT_MILLIS = 12_000L
        const val VOICE_PREVIEW_TIMEOUT_MILLIS = 20_000L
        const val AUTOMATIC_PREVIEW_KEY = "__automatic__"
    }
}
