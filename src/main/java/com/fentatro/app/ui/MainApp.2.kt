package com.fentatro.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.ViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.fentatro.app.IntentRouter
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.ui.chat.ChatScreen
import com.fentatro.app.ui.chat.ChatViewModel
import com.fentatro.app.ui.fentatro.FentatroScreen
import com.fentatro.app.ui.fentatro.FentatroViewModel
import com.fentatro.app.ui.more.MoreScreen

// Chooses the screen for the current main route and wires its navigation callbacks.
@Composable
internal fun MainTabContent(
    owner: ViewModelStoreOwner,
    controller: NavHostController,
    entry: NavBackStackEntry,
    sessionId: String?,
    sessionName: String?,
    launchAction: IntentRouter.ComposerLaunchAction?,
    launchAgentContext: AgentChatContext?,
    selectedTab: MutableState<String>,
    chatViewModel: ChatViewModel,
    moreSettingsRequested: MutableState<Boolean>,
    route: String,
    topBarVisible: Boolean,
    bottomBarVisible: Boolean,
    windowGeometryStable: () -> Boolean,
    bottomHazeVisibility: () -> Float,
) {
    if (route == "fentatro") {
        // The ViewModel is scoped to the passed owner rather than to this composition, so it is
        // kept as long as that owner's store is.
        val fentatroViewModel = hiltViewModel<FentatroViewModel>(owner)
        // Callbacks are passed by position, so their order must follow FentatroScreen's parameters.
        // Ids and presets are percent-encoded before being joined into routes, so "a/b" becomes
        // "a%2Fb" and stays a single path segment.
        FentatroScreen(
            { openedSessionId: String ->
                controller.navigate("chat/" + Uri.encode(openedSessionId)) {
                    // launchSingleTop keeps a repeated tap from stacking a second copy of a
                    // destination that is already on top.
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("brief") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("alerts") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("open-loops") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("calendar") {
                    launchSingleTop = true
                }
            },
            { chatPreset: String ->
                controller.navigate("chat/new?preset=" + Uri.encode(chatPreset))
            },
            { moreSettingsRequested.value = true },
            {
                controller.navigate("settings/account") {
                    launchSingleTop = true
                }
            },
            { context: AgentChatContext ->
                controller.navigate(agentChatRoute(context))
            },
            bottomBarVisible,
            windowGeometryStable,
            fentatroViewModel,
        )
    } else if (route == "more") {
        // These callbacks are also positional, so reordering them swaps which action each
        // MoreScreen control triggers.
        MoreScreen(
            { openMoreSettings(controller, moreSettingsRequested) },
            {
                controller.navigate("memory") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("media") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("brief") {
                    launchSingleTop = true
                }
            },
            {
                // Return to the More tab when coming back from settings.
                entry.savedStateHandle["selected-main-tab"] = "more"
                controller.navigate("settings/tone") {
                    launchSingleTop = true
                }
            },
            {
                // Voice settings records the return tab the same way as tone and appearance do;
                // alerts, account and general settings do not record it.
                entry.savedStateHandle["selected-main-tab"] = "more"
                controller.navigate("settings/voice") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("alerts") {
                    launchSingleTop = true
                }
            },
            {
                entry.savedStateHandle["selected-main-tab"] = "more"
                controller.navigate("settings/appearance") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("settings") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("settings/account") {
                    launchSingleTop = true
                }
            },
            {
                controller.navigate("web-pair/scanner") {
                    launchSingleTop = true
                }
            },
        )
    } else {
        // "new" means no existing session is opened.
        val chatSessionId = if (sessionId != null && sessionId != "new") sessionId else null
        // This branch handles every route other than "fentatro" and "more". The bars are shown only
        // when the route is exactly "chat", and hidden for any other route that lands here.
        val chatBottomBarVisible = route == "chat" && bottomBarVisible
        val chatTopBarVisible = route == "chat" && topBarVisible
        // chatSessionId is null both when no session id was given and when it is "new", so
        // ChatScreen treats both cases the same way.
        ChatScreen(
            chatSessionId,
            sessionName,
            launchAction,
            launchAgentContext,
            embedded = true,
            bottomBarVisible = chatBottomBarVisible,
            windowGeometryStable = windowGeometryStable,
            showTopBar = true,
            topBarVisible = chatTopBarVisible,
            bottomHazeVisibility = bottomHazeVisibility,
            onOpenSession = { openedSessionId: String ->
                openChatSession(chatViewModel.state.value.sessionId, controller, entry, openedSessionId)
            },
            onOpenParentSession = { parentSessionId: String ->
                openParentSession(controller, entry, parentSessionId)
            },
            onNewChatInProject = { projectId: String ->
                controller.navigate("chat/new?projectId=" + Uri.encode(projectId))
            },
            onOpenProject = { projectId: String ->
                controller.navigate("projects/" + Uri.encode(projectId))
            },
            onOpenFentatro = { selectedTab.value = "fentatro" },
            onOpenMemory = {
                controller.navigate("memory") {
                    launchSingleTop = true
                }
            },
            onOpenMemoryFact = { factId: String ->
                controller.navigate("memory?factId=" + Uri.encode(factId)) {
                    launchSingleTop = true
                }
            },
            onOpenCourse = { courseId: String ->
                controller.navigate("learning/" + Uri.encode(courseId)) {
                    launchSingleTop = true
                }
            },
            viewModel = chatViewModel,
        )
    }
}

/**
 * Runs after the More tab has signed out: the city picker request is dropped and navigation
 * restarts at onboarding.
 */
private fun openMoreSettings(controller: NavHostController, moreSettingsRequested: MutableState<Boolean>) {
    moreSettingsRequested.value = false
    controller.navigateAfterLogout()
}

/** Opens [targetSessionId] unless the chat of [currentSessionId] already shows it. */
@Suppress("UNUSED_PARAMETER")
private fun openChatSession(
    currentSessionId: String?,
    controller: NavHostController,
    entry: NavBackStackEntry,
    targetSessionId: String,
) {
    if (!shouldNavigateToChatSession(currentSessionId, targetSessionId)) return
    // A new entry: launchSingleTop over a chat opened from the drawer reused that entry, and its drawer stayed open.
    controller.navigate("chat/" + Uri.encode(targetSessionId))
}

/** Opens the conversation a branch was made from. */
private fun openParentSession(controller: NavHostController, entry: NavBackStackEntry, parentSessionId: String) {
    openChatSession(null, controller, entry, parentSessionId)
}
