/*
 * Loads today's brief through the engine and publishes loading flags, the result and errors as one
 * state flow. Each loadBrief call takes a new generation number, so an older, slower request
 * cannot overwrite a newer one.
 */
package com.fentatro.app.ui.brief

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.brief.BriefEngineService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class BriefViewModel @Inject constructor(
    private val briefEngine: BriefEngineService
) : ViewModel() {

    private val _state = MutableStateFlow(BriefUiState())
    val state: StateFlow<BriefUiState> = _state.asStateFlow()
    /**
     * Counts load requests. If loads 1 and 2 overlap, only load 2 publishes its result.
     */
    private var loadGeneration = 0L

    fun loadBrief(isRefresh: Boolean = false) {
        // Only the most recent load may publish its result.
        val generation = ++loadGeneration
        viewModelScope.launch {
            val previous = _state.value
            // A refresh sets isRefreshing. A plain load shows the initial spinner only when
            // hasVisibleCards(previous) is false. The old brief stays and the error is cleared.
            _state.value = previous.copy(
                isInitialLoading = !isRefresh && !hasVisibleCards(previous),
                isRefreshing = isRefresh,
                error = null
            )

            briefEngine.today()
                .onSuccess { brief ->
                    if (generation == loadGeneration) {
                        // Replaces the whole state, so any earlier error and both loading flags
                        // are reset.
                        _state.value = BriefUiState(
                            isInitialLoading = false,
                            isRefreshing = false,
                            brief = brief.response,
                            error = null
                        )
                    }
                }
                .onFailure { error ->
                    if (generation == loadGeneration) {
                        // Keeps the previous brief on screen and falls back to a fixed message
                        // when the exception has none.
                        _state.value = _state.value.copy(
                            isInitialLoading = false,
                            isRefreshing = false,
                            error = error.message ?: "Не удалось обновить отчёт"
                        )
                    }
                }
        }
    }
}
