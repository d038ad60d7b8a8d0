package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ReportBadgeSeenEffect(
    private val reportBadgeViewModel: ReportBadgeViewModel,
    private val selectedTab: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The badge is marked seen only while the "fentatro" tab is selected.
        if (selectedTab.value == "fentatro") {
            reportBadgeViewModel.markSeen()
        }
    }
}
