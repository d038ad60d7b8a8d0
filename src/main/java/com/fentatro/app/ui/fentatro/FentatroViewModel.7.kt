package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import com.fentatro.app.data.calendar.CalendarRepository
import com.fentatro.app.domain.health.HealthConnectService
import com.fentatro.app.domain.models.CalendarEvent
import com.fentatro.app.domain.models.CalendarSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    private val calendarRepository: CalendarRepository,
    private val healthConnectService: HealthConnectService
) : ViewModel() {

    /**
     * Volatile so a new generation set on any thread is seen by the ownership checks inside the
     * state updates.
     */
    @Volatile
    var accountGeneration: Long = 0L

    private val _state = MutableStateFlow(FentatroUiState())
    val state: StateFlow<FentatroUiState> = _state

    /**
     * Separate locks let calendar and health refreshes overlap, while repeated calls of the same
     * kind run one at a time.
     */
    private val healthMutex = Mutex()
    private val calendarMutex = Mutex()

    private suspend fun refreshCalendar() {
        // Owner is taken before waiting on the lock, so a call queued behind an earlier one ends
        // at the check if the account changed meanwhile.
        val owner = currentAccountOwner()
        calendarMutex.withLock {
            if (!isCurrentAccountOwner(owner)) return

            val calendarConnected = calendarRepository.isConnected()
            // State is only touched while it still belongs to the requesting account.
            _state.update { current ->
                if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                    // Loading is shown only when a fetch will actually run.
                    current.copy(
                        calendarConnected = calendarConnected,
                        calendarLoading = calendarConnected
                    )
                } else {
                    current
                }
            }

            try {
                // A disconnected calendar clears sources and events instead of keeping the
                // previous lists.
                val (calendars, events) = if (!calendarConnected) {
                    emptyList<CalendarSource>() to emptyList<CalendarEvent>()
                } else {
                    withContext(Dispatchers.IO) {
                        calendarRepository.availableCalendars() to calendarRepository.eventsForNextDays(7L)
                    }
                }
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(
                            calendarConnected = calendarConnected,
                            calendarSources = calendars,
                            calendarEvents = events
                        )
                    } else {
                        current
                    }
                }
            } finally {
                // Runs even when the fetch throws, so the loading flag never stays set; the
                // exception still propagates.
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(calendarLoading = false)
                    } else {
                        current
                    }
                }
            }
        }
    }

    private suspend fun refreshHealth() {
        val owner = currentAccountOwner()
        healthMutex.withLock {
            if (!isCurrentAccountOwner(owner)) return
            _state.update { current ->
                if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                    current.copy(healthLoading = true)
                } else {
                    current
                }
            }
            try {
                // Permissions are checked only once the service is available, and a snapshot is
                // read only when both pass.
                val (accessState, snapshot) = withContext(Dispatchers.IO) {
                    when {
                        !healthConnectService.isAvailable() ->
                            HealthAccessState.UNAVAILABLE to null
                        !healthConnectService.hasAllPermissions() ->
                            HealthAccessState.NO_PERMISSION to null
                        else ->
                            HealthAccessState.READY to healthConnectService.snapshot()
                    }
                }
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(
                            healthAccessState = accessState,
                            healthSnapshot = snapshot ?: current.healthSnapshot
                        )
                    } else {
                        current
                    }
                }
            } finally {
                _state.update { current ->
                    if (isCurrentFentatroAccountRequest(owner, accountGeneration, current.accountKey)) {
                        current.copy(healthLoading = false)
                    } else {
                        current
                    }
                }
            }
        }
    }

}
