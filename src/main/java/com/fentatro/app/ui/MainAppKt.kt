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
import com.fentatro.app.ui.onboarding.OnboardingExitBackStackPlan
import com.fentatro.app.ui.onboarding.OnboardingNavHost
import com.fentatro.app.ui.onboarding.OnboardingViewModel
import com.fentatro.app.ui.onboarding.flattenOnboardingExitParameters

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
 * Onboarding destination: hosts the onboarding flow and records the back stack
 * the app should rebuild once onboarding exits.
 */
@Composable
private fun OnboardingRoute(
    pendingText: String?,
    pendingTextHandled: Boolean,
    reopenBlocked: Boolean,
    pendingMessageState: MutableState<String?>,
    reopenRequestState: MutableState<Boolean>,
    exitMainRouteState: MutableState<String>,
    exitDetailPathState: MutableState<String?>,
    exitDetailParametersState: MutableState<Array<String>>,
    exitPendingState: MutableState<Boolean>,
    onboardingViewModel: OnboardingViewModel,
    startStepState: MutableState<String>,
) {
    val startStep = readText19(startStepState)
    val pendingMessage = readText22(pendingMessageState)
    val showPendingText = !pendingText.isNullOrBlank() && !pendingTextHandled
    // A reopen request is ignored while reopening is blocked, but it stays set until the host
    // clears it.
    val reopenRequested = readFlag10(reopenRequestState) && !reopenBlocked
    OnboardingNavHost(
        startStep,
        pendingMessage,
        { writeText23(pendingMessageState, null) },
        showPendingText,
        reopenRequested,
        { writeFlag11(reopenRequestState, false) },
        { plan: OnboardingExitBackStackPlan ->
            writeText32(exitMainRouteState, plan.mainRoute)
            // With no detail route, the path is stored as null and the parameters are flattened
            // from null.
            writeText35(exitDetailPathState, plan.detailRoute?.path)
            writeTextArray38(
                exitDetailParametersState,
                flattenOnboardingExitParameters(plan.detailRoute?.parameters),
            )
            // Set only after the route, path and parameters are stored, so whatever reacts to it
            // finds the whole plan.
            writeFlag29(exitPendingState, true)
        },
        onboardingViewModel,
    )
}

/**
 * Main destination: resolves the requested tab, keeps it in the entry's saved state
 * and renders the scaffold with the root chat view model.
 */
@Composable
private fun MainRoute(
    reportBadgeViewModel: ReportBadgeViewModel,
    applyTabArgumentState: MutableState<Boolean>,
    navHiddenState: State<Boolean>,
    viewModelStoreOwner: ViewModelStoreOwner,
    navController: NavHostController,
    deferredActionsState: MutableState<DeferredExternalActionsState>,
    entry: NavBackStackEntry,
) {
    // Unknown or missing tab arguments fall back to the chat tab.
    val requestedTab = entry.arguments?.getString("tab") ?: "chat"
    val initialTab = if (MainTab.routes.contains(requestedTab)) requestedTab else "chat"

    // Remembered per entry, so each back stack entry reads its own saved tab. The entry's saved
    // value is used first; initialTab applies only when none is stored.
    val savedTabFlow = androidx.compose.runtime.remember(entry) {
        entry.savedStateHandle.getStateFlow("selected-main-tab", initialTab)
    }
    val savedTab = savedTabFlow.collectAsStateWithLifecycle()
    // Keyed on entry.id so the selection survives recreation of this entry but starts fresh for a
    // new entry.
    val selectedTabState = rememberSaveable(entry.id) { mutableStateOf(initialTab) }

    // Scoped to the entry with a fixed key, so every tab of one main entry shares a single root
    // chat view model.
    val rootChatViewModel: ChatViewModel = hiltViewModel(entry, key = "main-root-chat")

    val savedTabValue = readSelectedTab(savedTab)
    val applyTabArgument = readFlag40(applyTabArgumentState)
    // Runs again when the requested tab, the saved tab or the one-shot flag changes. A pending tab
    // argument wins once and is written to both copies. Otherwise the local selection follows the
    // saved tab.
    LaunchedEffect(initialTab, savedTabValue, applyTabArgument) {
        // The flag is read again here, not taken from the captured value, so the argument is
        // applied only while the flag is still set.
        if (readFlag40(applyTabArgumentState)) {
            writeFlag41(applyTabArgumentState, false)
            writeTabState(selectedTabState, initialTab)
            entry.savedStateHandle["selected-main-tab"] = initialTab
        } else if (readTabState(selectedTabState) != readSelectedTab(savedTab)) {
            writeTabState(selectedTabState, readSelectedTab(savedTab))
        }
    }

    val currentTab = readTabState(selectedTabState)
    // Reports each newly selected tab once, not on every recomposition.
    LaunchedEffect(currentTab) {
        reportBadgeViewModel.onTabSelected(readTabState(selectedTabState))
    }

    MainScaffold(
        readTabState(selectedTabState),
        { targetTab: String -> selectMainTab(entry, selectedTabState, targetTab) },
        readFlag8(navHiddenState),
        true,
    ) { scaffoldTab: String, navVisible: Boolean, keyboardOpen: Boolean, onShowNav: () -> Unit, onHideNav: () -> Unit ->
        mainAppContent(
            viewModelStoreOwner,
            navController,
            entry,
            selectedTabState,
            rootChatViewModel,
            deferredActionsState,
            scaffoldTab,
            navVisible,
            keyboardOpen,
            onShowNav,
            onHideNav,
        )
    }
}

internal fun readTabState(state: MutableState<String>): String = state.value

/** Selects [targetTab] and remembers it in the entry's saved state. */
private fun selectMainTab(entry: NavBackStackEntry, selectedTabState: MutableState<String>, targetTab: String) {
    // Both copies are written so they agree; otherwise the sync effect in MainRoute could copy an
    // older saved tab back over this choice.
    writeTabState(selectedTabState, targetTab)
    entry.savedStateHandle["selected-main-tab"] = targetTab
}
