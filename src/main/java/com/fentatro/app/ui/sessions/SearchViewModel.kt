/*
 * Drives session search through one StateFlow of SearchUiState. updateQuery records typed text and
 * clears results and loading when it is blank. search runs one repository call at a time,
 * cancelling the previous job, and applies results or errors only while the current query still
 * matches the one searched.
 */
package com.fentatro.app.ui.sessions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dagger.hilt.android.lifecycle.HiltViewModel

import com.fentatro.app.data.chat.ChatRepository

import javax.inject.Inject

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SearchViewModel @Inject constructor(
    private val repository: ChatRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = _state.asStateFlow()
    private var searchJob: Job? = null

    fun updateQuery(query: String) {
        _state.value = _state.value.copy(query = query, error = null)
        // Cancelling here stops a running search, so it cannot set results or an error after the
        // list was cleared.
        if (query.trim().isEmpty()) {
            searchJob?.cancel()
            _state.value = _state.value.copy(results = emptyList(), loading = false)
        }
    }

    fun search(query: String) {
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty()) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            runCatching { repository.searchSessions(cleanQuery) }
                .onSuccess { response ->
                    if (_state.value.query.trim() == cleanQuery) {
                        _state.value = _state.value.copy(results = response, loading = false)
                    }
                }
                .onFailure { throwable ->
                    if (throwable is CancellationException) throw throwable
                    if (_state.value.query.trim() == cleanQuery) {
                        _state.value = _state.value.copy(loading = false, error = throwable.localizedMessage)
                    }
                }
        }
    }
}
