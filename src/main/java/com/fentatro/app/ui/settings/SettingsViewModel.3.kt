package com.fentatro.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.prefs.AppPreferences
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Preference toggles save straight to AppPreferences; city saving checks the active
// session and reports progress through the action helpers.
class SettingsViewModel(
    private val tokenStore: TokenStore,
    private val appPreferences: AppPreferences
) : ViewModel() {
    private var citySaveJob: Job? = null

    fun setTaskReminders(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setTaskReminders(enabled)
        }
    }

    fun setCompletedTasks(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setCompletedTasks(enabled)
        }
    }

    fun setReports(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setReports(enabled)
        }
    }

    fun setConnectionErrors(enabled: Boolean) {
        viewModelScope.launch {
            appPreferences.setConnectionErrors(enabled)
        }
    }

    fun setCity(city: String) {
        val normalizedCity = city.normalizeProfileCity()
        // An empty city passes so it can be cleared; a single character such as "A" is dropped
        // without any message.
        if (normalizedCity.isNotEmpty() && normalizedCity.length < 2) return

        // Only the newest city request may finish; an earlier one is cancelled.
        citySaveJob?.cancel()
        // UNDISPATCHED runs the body at once, up to its first suspension, so the session check
        // happens during the setCity call.
        citySaveJob = viewModelScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val expectedSession = try {
                requireActiveSession()
            } catch (error: Throwable) {
                failAction(
                    actionId = "profile-city",
                    error = error,
                    title = "Не удалось сохранить город",
                    retry = { setCity(normalizedCity) }
                )
                return@launch
            }
            beginAction(
                actionId = "profile-city",
                title = "Сохраняю город",
                retry = { setCity(normalizedCity) }
            )
            // runCatching also catches cancellation, which onFailure rethrows, so a superseded
            // save reports nothing.
            runCatching {
                val saved = tokenStore.withMatchingActiveSession(expectedSession) {
                    saveCityForSession(normalizedCity, expectedSession)
                }
                // A null or false result means the session stopped matching, and it counts as a
                // failure.
                check(saved == true) { "Account changed while saving the city" }
            }.onSuccess {
                // Results show only if the same session is still active.
                if (isSessionActive(expectedSession)) {
                    finishAction(
                        actionId = "profile-city",
                        title = "Город сохранён",
                        message = normalizedCity
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                if (isSessionActive(expectedSession)) {
                    failAction(
                        actionId = "profile-city",
                        error = error,
                        title = "Не удалось сохранить город",
                        retry = { setCity(normalizedCity) }
                    )
                }
            }
        }
    }
}
