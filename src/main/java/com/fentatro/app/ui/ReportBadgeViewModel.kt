/*
 * Decides whether the report badge is shown and exposes that as a read-only flow. refresh reads
 * the dismissed flag on the IO dispatcher and loads today's brief only when the badge is not
 * dismissed. It then rechecks the flag before publishing. markSeen records the dismissal and hides
 * the badge at once.
 */
package com.fentatro.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.brief.BriefEngineService
import com.fentatro.app.data.brief.ReportBadgeStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import javax.inject.Provider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ReportBadgeViewModel @Inject constructor(
    private val briefEngine: Provider<BriefEngineService>,
    private val badgeStore: Provider<ReportBadgeStore>
) : ViewModel() {

    /**
     * Starts false, so the badge stays hidden until a refresh finishes.
     */
    private val _showBadge = MutableStateFlow(false)
    val showBadge: StateFlow<Boolean> = _showBadge.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val dismissed = withContext(Dispatchers.IO) { badgeStore.get().isDismissedToday() }
            if (dismissed) {
                _showBadge.value = false
                return@launch
            }
            val result = briefEngine.get().today()
            val brief = result.getOrNull()
            // The badge may have been dismissed while the brief was loading.
            val stillDismissed = withContext(Dispatchers.IO) { badgeStore.get().isDismissedToday() }
            // True only when the badge is still not dismissed, today() succeeded, and the brief
            // has non-blank text or a response; a failed load yields false.
            _showBadge.value = !stillDismissed && brief != null &&
                (brief.text.isNotBlank() || brief.response != null)
        }
    }

    fun markSeen() {
        // Runs on the caller's thread, unlike the IO-dispatched reads in refresh.
        badgeStore.get().markDismissedToday()
        _showBadge.value = false
    }
}
