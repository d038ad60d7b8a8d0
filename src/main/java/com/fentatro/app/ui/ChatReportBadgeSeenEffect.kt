package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ChatReportBadgeSeenEffect(
    private val reportBadgeViewModel: ReportBadgeViewModel,
    private val selectedChatTab: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The badge is marked seen only while the "fentatro" chat tab is selected.
        if (selectedChatTab.value == "fentatro") {
            reportBadgeViewModel.markSeen()
        }
    }
}
