package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import com.fentatro.app.data.agent.AgentRepository
import com.fentatro.app.data.agent.AgentWorkspaceRequest
import com.fentatro.app.data.weather.WeatherRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    private val repository: AgentRepository,
    private val weatherRepository: WeatherRepository
) : ViewModel() {
    private val refreshMutex = Mutex()
    private val weatherMutex = Mutex()
    private val _state = MutableStateFlow(FentatroUiState())
    val state: StateFlow<FentatroUiState> = _state.asStateFlow()
    private val _events = MutableSharedFlow<AgentUiEvent>()
    @Volatile
    private var accountGeneration = 0L

    private companion object

    private suspend fun refreshWeather(forceRefresh: Boolean) {
        // The owner is captured before waiting on the lock, so an account switch while this call
        // is queued ends it at the check below.
        val owner = currentAccountOwner()
        weatherMutex.withLock {
            if (!isCurrentAccountOwner(owner)) return
            val city = state.value.city.trim()
            // A trimmed city shorter than two characters is never queried; any earlier snapshot is
            // cleared and a hint is shown instead.
            if (city.length < 2) {
                // update may rerun its lambda under contention, so the account check sits inside
                // it and is made against the exact state being replaced; a stale owner leaves that
                // state unchanged.
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    current.copy(
                        weather = null,
                        weatherLoading = false,
                        weatherError = "Укажите город в профиле, чтобы видеть погоду"
                    )
                }
                return@withLock
            }
            _state.update { current ->
                if (!isCurrentFentatroAccountRequest(
                        owner = owner,
                        currentGeneration = accountGeneration,
                        currentAccountKey = current.accountKey
                    )
                ) return@update current
                current.copy(
                    weatherLoading = current.weather == null,
                    weatherError = null
                )
            }
            runCatching {
                weatherRepository.current(city, forceRefresh)
            }.onSuccess { snapshot ->
                // Ignore results that arrive after the account or the city has changed.
                if (!isCurrentAccountOwner(owner) || !isCurrentWeatherRequest(city, state.value.city)) {
                    return@onSuccess
                }
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    current.copy(
                        weather = snapshot,
                        weatherLoading = false,
                        weatherError = null
                    )
                }
            }.onFailure { error ->
                if (!isCurrentAccountOwner(owner) || !isCurrentWeatherRequest(city, state.value.city)) {
                    return@onFailure
                }
                _state.update { current ->
                    if (!isCurrentFentatroAccountRequest(
                            owner = owner,
                            currentGeneration = accountGeneration,
                            currentAccountKey = current.accountKey
                        )
                    ) return@update current
                    // A failure keeps the last snapshot; the message differs depending on whether
                    // stale weather is still shown.
                    current.copy(
                        weatherLoading = false,
                        weatherError = if (current.weather == null) {
                            "Не удалось получить актуальную погоду"
                        } else {
                            "Погода временно не обновилась"
                        }
                    )
                }
            }
        }
    }

    fun openWeatherDetails() {
        // Does nothing while no weather has loaded.
        state.value.weather?.let { snapshot ->
            _events.tryEmit(AgentUiEvent.OpenChat(weatherDetailsContext(snapshot)))
        }
    }

    private suspend fun refreshWorkspace() {
        refreshMutex.withLock {
        // Unlike refreshWeather, the owner here is read only after the lock is held.
        val owner = currentAccountOwner()
        if (!isCurrentAccountOwner(owner)) return
        val session = activeSessionForOwner(owner) ?: return
        // The request is built from this snapshot even if the profile changes during the load.
        val current = state.value
        // Without preferences no request is made and the state is left untouched.
        val currentPreferences = current.preferences ?: return
        // With cached facts only the freshness indicator runs, not the full-screen loading state.
        val showsCachedFacts = current.workspace != null
        _state.update {
            if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
            it.copy(
                isRefreshingWorkspace = !showsCachedFacts,
                isRefreshingFreshness = showsCachedFacts,
                errorMessage = null
            )
        }
        try {
            val request = AgentWorkspaceRequest(
                userName = current.userName,
                setupCompleted = currentPreferences.setupCompleted,
                connectedServices = currentPreferences.connectedServices,
                communicationStyle = currentPreferences.communicationStyle,
                automationLevel = currentPreferences.automationLevel,
                scenario = currentPreferences.scenario
            )
            val workspace = repository.loadWorkspace(request, session)
            _state.update {
                if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
                it.copy(
                    isRefreshingWorkspace = false,
                    isRefreshingFreshness = false,
                    workspace = workspace,
                    workspaceOwnerAccountKey = owner.accountKey,
                    mobileDashboardLoadedAtEpochMillis = workspace.loadedAt,
                    errorMessage = null
                )
            }
        } catch (error: Throwable) {
            // On the JVM the coroutines CancellationException is this type; rethrowing it lets
            // cancellation stop the coroutine instead of surfacing as an error.
            if (error is CancellationException) throw error
            _state.update {
                if (!isCurrentFentatroAccountRequest(owner, accountGeneration, it.accountKey)) return@update it
                val friendlyMessage =
                    error.agentUserMessage(hasCachedFacts = it.workspace != null)
                it.copy(
                    isRefreshingWorkspace = false,
                    isRefreshingFreshness = false,
                    errorMessage = friendlyMessage
                )
            }
        }
        }
    }

}
