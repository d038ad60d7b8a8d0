/*
 * Chooses the main tab for a back-stack entry with resolveInitialMainTab, letting a pending "chat"
 * request take effect once.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import kotlinx.coroutines.CoroutineScope

internal class InitialTabSelectionEffect(
    private val requestedTab: String,
    private val entry: NavBackStackEntry,
    private val initialTabPreferencePending: MutableState<Boolean>,
    private val restoredTab: State<String>,
    private val selectedTab: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // For example, with the flag pending and "chat" requested, "chat" is saved under
        // "selected-main-tab" and the flag is cleared, so later runs pass false.
        val applyRequestedTab = initialTabPreferencePending.value && requestedTab == "chat"
        selectedTab.value = resolveInitialMainTab(
            requestedTab,
            restoredTab.value,
            applyRequestedTab,
        )
        if (applyRequestedTab) {
            entry.savedStateHandle["selected-main-tab"] = "chat"
            initialTabPreferencePending.value = false
        }
    }
}
