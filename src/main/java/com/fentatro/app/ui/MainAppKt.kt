/*
 * Routes the main navigation destination: it checks the requested tab argument against the known
 * tab routes, then keeps the chosen tab both in a saveable Compose state and in the back-stack
 * entry's saved state handle. Thin helpers wrap reads and writes of MutableState values so callers
 * go through named functions. Tab changes flow through selectMainTab, which updates both stores.
 * Launched effects reconcile them whenever the initial tab, the saved tab or the one-shot apply
 * flag changes. The resulting selection is then passed to the scaffold and the tab content.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fentatro.app.ui.chat.ChatViewModel

private fun readFlag6(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag10(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag13(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag16(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText19(state: MutableState<String>): String = state.value

private fun readText22(state: MutableState<String?>): String? = state.value

internal fun readDeferredActions25(state: MutableState<DeferredExternalActionsState>): DeferredExternalActionsState =
    state.value

private fun readFlag28(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag29(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText31(state: MutableState<String>): String = state.value

private fun readText34(state: MutableState<String?>): String? = state.value

private fun readTextArray37(state: MutableState<Array<String>>): Array<String> = state.value

internal fun readFlag40(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readFlag43(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag44(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Main destination: resolves the requested tab, keeps it in the entry's saved state
 * and renders the scaffold with the root chat view model.
 */
@Composable
internal fun MainRoute(
    reportBadgeViewModel: ReportBadgeViewModel,
    applyTabArgumentState: MutableState<Boolean>,
    showBadgeState: State<Boolean>,
    viewModelStoreOwner: ViewModelStoreOwner,
    navController: NavHostController,
    moreSettingsRequestedState: MutableState<Boolean>,
    entry: NavBackStackEntry,
) {
    // Unknown or missing tab arguments fall back to the chat tab.
    val requestedTab = entry.arguments?.getString("tab") ?: "chat"
    val initialTab = if (MainTab.routes.contains(requestedTab)) requestedTab else "chat"

    // Keyed on the entry so the flow is rebuilt only for a new back-stack entry; initialTab is
    // used only when the handle holds no value yet, so a previously saved tab takes precedence.
    val savedTabFlow = androidx.compose.runtime.remember(entry) {
        entry.savedStateHandle.getStateFlow("selected-main-tab", initialTab)
    }
    val savedTab = savedTabFlow.collectAsStateWithLifecycle()
    // Keyed by entry.id so each back-stack entry keeps its own selection across recreation; it
    // starts at initialTab and is then corrected by the effect below.
    val selectedTabState = rememberSaveable(entry.id) { mutableStateOf(initialTab) }

    // Scoping to the entry with a fixed key returns the same ChatViewModel for this entry on every
    // recomposition, and it is handed down to the tab content.
    val rootChatViewModel: ChatViewModel = hiltViewModel(entry, key = "main-root-chat")

    val savedTabValue = savedTab.value
    // Reading the flag during composition makes it an effect key, so clearing it restarts the
    // effect below.
    val applyTabArgument = readFlag40(applyTabArgumentState)
    // Runs again when the requested tab, the saved tab or the one-shot flag changes. A pending
    // preference for the chat tab wins once; otherwise the local selection follows the saved tab.
    LaunchedEffect(initialTab, savedTabValue, applyTabArgument) {
        InitialTabSelectionEffect(initialTab, entry, applyTabArgumentState, savedTab, selectedTabState)(this)
    }

    val currentTab = readTabState(selectedTabState)
    // Restarting on every tab change lets the badge-seen effect react to each switch, for example
    // moving from "chat" to another tab.
    LaunchedEffect(currentTab) {
        ReportBadgeSeenEffect(reportBadgeViewModel, selectedTabState)(this)
    }

    // Selection from the scaffold goes through selectMainTab, so the local state and the saved
    // state handle never drift apart.
    MainScaffold(
        readTabState(selectedTabState),
        { targetTab: String -> selectMainTab(entry, selectedTabState, targetTab) },
        showBadgeState.value,
        true,
    ) { scaffoldTab: String, topBarVisible: Boolean, bottomBarVisible: Boolean, windowGeometryStable: () -> Boolean, bottomHazeVisibility: () -> Float ->
        MainTabContent(
            viewModelStoreOwner,
            navController,
            entry,
            null,
            null,
            null,
            null,
            selectedTabState,
            rootChatViewModel,
            moreSettingsRequestedState,
            scaffoldTab,
            topBarVisible,
            bottomBarVisible,
            windowGeometryStable,
            bottomHazeVisibility,
        )
    }
}

/**
 * Reading the value inside composition subscribes the caller to recomposition whenever the
 * selected tab changes.
 */
internal fun readTabState(state: MutableState<String>): String = state.value

/** Selects [targetTab] and remembers it in the entry's saved state. */
private fun selectMainTab(entry: NavBackStackEntry, selectedTabState: MutableState<String>, targetTab: String) {
    // The local state is set first so the UI updates at once; the handle write then emits on
    // savedTab, which re-runs the initial-tab effect with the same value.
    selectedTabState.value = targetTab
    entry.savedStateHandle["selected-main-tab"] = targetTab
}
