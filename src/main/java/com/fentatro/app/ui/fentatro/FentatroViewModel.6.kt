package com.fentatro.app.ui.fentatro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.auth.TokenStore
import com.fentatro.app.data.currency.CurrencyRepository
import com.fentatro.app.data.news.sanitizeNewsInterestKeys
import com.fentatro.app.data.prefs.AgentDashboardWidget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FentatroViewModel(
    private val currencyRepository: CurrencyRepository,
    private val tokenStore: TokenStore,
) : ViewModel() {
    private companion object

    private var newsInterestSaveGeneration = 0L
    private val _state = MutableStateFlow(FentatroUiState())
    val state: StateFlow<FentatroUiState> = _state.asStateFlow()
    private val currencyMutex = Mutex()
    private val newsInterestSaveMutex = Mutex()

    fun saveNewsInterests(interests: List<String>) {
        val safe = sanitizeNewsInterestKeys(interests)
        // Each call takes a newer number before launching, so any save still queued on the mutex
        // can tell it has been superseded.
        val saveGeneration = ++newsInterestSaveGeneration
        viewModelScope.launch {
            newsInterestSaveMutex.withLock {
                // A newer save superseded this one while it waited for the lock.
                if (saveGeneration != newsInterestSaveGeneration) return@withLock
                val session = try {
                    tokenStore.currentSession()
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    return@withLock
                }
                if (session.accessToken.isNullOrBlank()) return@withLock
                val accountAliases = try {
                    // Checked again here because a newer save may have bumped the generation while
                    // the session was being read.
                    tokenStore.withMatchingActiveAccountAliases(session) { aliases ->
                        if (saveGeneration == newsInterestSaveGeneration) {
                            saveNewsInterestsForAccounts(aliases, safe, session)
                        }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    // A null result means the save failed, so the refresh check below never fires.
                    null
                }
                if (saveGeneration == newsInterestSaveGeneration) {
                    val accountKey = _state.value.accountKey
                    // Refresh news only when the saved interests belong to the account shown now.
                    if (accountKey != null && accountAliases != null && accountAliases.contains(accountKey)) {
                        scheduleNewsRefresh(true)
                    }
                }
            }
        }
    }

    private fun isNewsWidgetVisible(): Boolean {
        val layout = _state.value.preferences?.dashboardLayout ?: return false
        // Null preferences count as hidden; the widget must be both listed in the order and not
        // hidden.
        return AgentDashboardWidget.NEWS in layout.order && AgentDashboardWidget.NEWS !in layout.hidden
    }

    private suspend fun refreshCurrency(forceRefresh: Boolean) {
        // Skip when a refresh is already running.
        if (!currencyMutex.tryLock()) return
        // The spinner shows on a forced refresh or when there is no snapshot yet to display.
        _state.update { it.copy(currencyLoading = forceRefresh || it.currency == null, currencyError = null) }
        try {
            runCatching { currencyRepository.current(forceRefresh) }
                .onSuccess { snapshot ->
                    _state.update { it.copy(currency = snapshot, currencyLoading = false, currencyError = null) }
                }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    // The message depends on whether an earlier snapshot is still on screen.
                    _state.update {
                        it.copy(
                            currencyLoading = false,
                            currencyError = if (it.currency == null) {
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043a\u0443\u0440\u0441\u044b \u0411\u0430\u043d\u043a\u0430 \u0420\u043e\u0441\u0441\u0438\u0438"
                            } else {
                                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043a\u0443\u0440\u0441\u044b \u2014 \u043f\u043e\u043a\u0430\u0437\u0430\u043d\u044b \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435"
                            },
                        )
                    }
                }
        } finally {
            // Runs on success, failure and cancellation. Unlocking is correct here because tryLock
            // succeeded above.
            _state.update { it.copy(currencyLoading = false) }
            currencyMutex.unlock()
        }
    }
}
