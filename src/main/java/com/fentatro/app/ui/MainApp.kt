/*
 * Builds the app's root UI. It waits for a startup state, picks the start route from it, and hosts
 * a navigation graph of onboarding, the main tabs, chat, project, media and settings destinations.
 * Auth events and IntentRouter events are collected into saveable state objects that several
 * LaunchedEffects share; each effect replays one kind of pending action when
 * isDeferredAppActionReady allows, then consumes it. Leaving onboarding takes two steps:
 * OnboardingScreen raises a request flag, and an effect either navigates to the resolved main
 * route, when shouldExitOnboarding agrees, or clears the saved request, when
 * shouldClearOnboardingExitRequest does. Above the NavHost, a touch-blocking layer sits at zIndex
 * 100 and the logo animation at 200.
 */
package com.fentatro.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.fentatro.app.IntentRouter
import com.fentatro.app.data.agent.AgentChatContext
import com.fentatro.app.data.agent.AgentEventType
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.auth.AuthEvent
import com.fentatro.app.data.auth.AuthStartupState
import com.fentatro.app.ui.brief.ReportsScreen
import com.fentatro.app.ui.brief.ReportsSection
import com.fentatro.app.ui.calendar.CalendarScreen
import com.fentatro.app.ui.chat.ChatViewModel
import com.fentatro.app.ui.components.BrandedLogoMoment
import com.fentatro.app.ui.components.BrandedLogoMotionOverlay
import com.fentatro.app.ui.components.shouldPlayAuthenticationSuccessLogo
import com.fentatro.app.ui.components.shouldPlayStartupLogoMotion
import com.fentatro.app.ui.learning.KnowledgeTrainerScreen
import com.fentatro.app.ui.media.MediaGalleryScreen
import com.fentatro.app.ui.memory.MemoryScreen
import com.fentatro.app.ui.more.SettingsHubScreen
import com.fentatro.app.ui.navigation.OneShotNavigationGuard
import com.fentatro.app.ui.navigation.rememberOneShotNavigationAction
import com.fentatro.app.ui.onboarding.OnboardingExitBackStackPlan
import com.fentatro.app.ui.onboarding.OnboardingScreen
import com.fentatro.app.ui.onboarding.OnboardingViewModel
import com.fentatro.app.ui.onboarding.restoreOnboardingExitBackStackPlan
import com.fentatro.app.ui.onboarding.toNavigationRoute
import com.fentatro.app.ui.projects.ProjectDetailScreen
import com.fentatro.app.ui.reminders.AlertsScreen
import com.fentatro.app.ui.settings.AccountSettingsScreen
import com.fentatro.app.ui.settings.AppearanceSettingsScreen
import com.fentatro.app.ui.settings.CityPickerDialogHost
import com.fentatro.app.ui.settings.DiagnosticsScreen
import com.fentatro.app.ui.settings.FentatroVoiceSettingsScreen
import com.fentatro.app.ui.settings.NotificationSettingsScreen
import com.fentatro.app.ui.settings.SecuritySessionsScreen
import com.fentatro.app.ui.settings.SettingsViewModel
import com.fentatro.app.ui.settings.ToneSettingsScreen
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.webpair.WebPairConfirmScreen
import com.fentatro.app.ui.webpair.WebPairScannerScreen
import kotlinx.coroutines.delay

// Root composable: resolves the startup state, hosts the navigation graph and
// replays deferred external actions once the app is ready for them.
@Composable
fun MainApp(
    initialStartupState: AuthStartupState? = null,
    preferChatOnInitialEntry: Boolean = false,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    // checkNotNull throws IllegalStateException when no owner is provided. The owner is captured
    // once here at the root and passed down to MainRoute and MainTabContent.
    val viewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current)
    val storedStartupState by viewModel.startupState.collectAsStateWithLifecycle()
    // resolveStartupState combines the stored flow value with the caller's initial state. While it
    // yields null, only a blank box in the theme background is drawn and the function returns, so
    // none of the state, effects or NavHost below is created until a startup state exists.
    val startupState = resolveStartupState(storedStartupState, initialStartupState) ?: run {
        val colors = LocalErmColors.current
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg),
        )
        return
    }
    val token = startupState.token
    val onboardingCompleted = startupState.onboardingCompleted
    val notificationPermissionRequested by viewModel.notificationPermissionRequested.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The result callback ignores whether the user granted or denied the permission; either way it
    // calls markNotificationPermissionRequested.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { viewModel.markNotificationPermissionRequested() }

    val navController = rememberNavController()
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = backStackEntry?.destination?.route
    // Plain remember, not saveable: after recreation the guard starts unblocked, and the
    // backStackEntry effect below sets it again.
    val navigationInputBlocked = remember { mutableStateOf(false) }
    val reportBadgeViewModel: ReportBadgeViewModel = hiltViewModel()
    // The State object is kept so MainRoute can receive it, while the delegated value below feeds
    // the chat route's scaffold.
    val showBrandBadgeState = reportBadgeViewModel.showBadge.collectAsStateWithLifecycle()
    val showBrandBadge by showBrandBadgeState

    // A missing or blank token, or unfinished onboarding, starts at "onboarding". For example,
    // token "abc" with onboardingCompleted false still starts there; only a non-blank token with
    // onboarding done starts on the chat tab of main.
    val startRoute = if (token.isNullOrBlank() || !onboardingCompleted) "onboarding" else "main/chat"
    // Keyed on startRoute, so if the start route changes, the saved flag is recomputed from
    // shouldPlayStartupLogoMotion instead of restored.
    var startupLogoMomentInFlight by rememberSaveable(startRoute) { mutableStateOf(shouldPlayStartupLogoMotion(startRoute)) }
    // Saved so the previous authentication status survives recreation; it and the current token
    // status are the two inputs to shouldPlayAuthenticationSuccessLogo.
    var wasAuthenticated by rememberSaveable { mutableStateOf(!token.isNullOrBlank()) }
    var authenticationSuccessLogoMomentInFlight by rememberSaveable { mutableStateOf(false) }
    // Computed during composition, before the token effect updates wasAuthenticated, so the effect
    // sees the decision taken from the old status and the new one.
    val playAuthenticationSuccessLogo = shouldPlayAuthenticationSuccessLogo(
        wasAuthenticated,
        !token.isNullOrBlank(),
    )
    // The states are also handed as objects to the event collectors and the main route below.
    val pendingActivationTokenState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingActivationToken by pendingActivationTokenState
    val pendingResetTokenState = rememberSaveable { mutableStateOf<String?>(null) }
    var pendingResetToken by pendingResetTokenState
    // DeferredExternalActionsStateSaver converts the pending actions to and from saved state, so
    // queued external actions survive configuration change and process recreation.
    val deferredExternalActionsState = rememberSaveable(stateSaver = DeferredExternalActionsStateSaver) {
        mutableStateOf(DeferredExternalActionsState())
    }
    var deferredExternalActions by deferredExternalActionsState
    val onboardingExitRequestedState = rememberSaveable { mutableStateOf(false) }
    var onboardingExitRequested by onboardingExitRequestedState
    val onboardingExitMainRouteState = rememberSaveable { mutableStateOf<String?>(null) }
    var onboardingExitMainRoute by onboardingExitMainRouteState
    val onboardingExitDetailPathState = rememberSaveable { mutableStateOf<String?>(null) }
    var onboardingExitDetailPath by onboardingExitDetailPathState
    // The detail route's parameters are stored as a nullable string array alongside the main route
    // and detail path; together the three pieces are what restoreOnboardingExitBackStackPlan
    // rebuilds a plan from.
    val onboardingExitDetailParametersState = rememberSaveable { mutableStateOf<Array<String>?>(null) }
    var onboardingExitDetailParameters by onboardingExitDetailParametersState
    // Only a cold start prefers the chat tab, and only on the first main entry.
    val initialTabPreferencePending = remember { mutableStateOf(preferChatOnInitialEntry) }
    // Plain remember: an open city picker does not reopen after recreation.
    val showCityPickerState = remember { mutableStateOf(false) }
    var showCityPicker by showCityPickerState
    // Runs on first composition and on every token change. When the success logo should play, the
    // startup moment is switched off and the success moment starts; wasAuthenticated is updated
    // last, so the next token change is compared against this one.
    LaunchedEffect(token) {
        val isAuthenticated = !token.isNullOrBlank()
        if (playAuthenticationSuccessLogo) {
            startupLogoMomentInFlight = false
            authenticationSuccessLogoMomentInFlight = true
        }
        wasAuthenticated = isAuthenticated
    }
    // Signing out closes the city picker; the dialog host below also checks the token, so a stale
    // true flag cannot show it while signed out.
    LaunchedEffect(token) {
        if (token.isNullOrBlank()) {
            showCityPicker = false
        }
    }
    // When shouldRefreshReportBadge allows it, the badge refreshes 5 seconds later. A change to
    // any key during the delay cancels this run and starts a new wait from zero.
    LaunchedEffect(token, onboardingCompleted, reportBadgeViewModel) {
        if (shouldRefreshReportBadge(token, onboardingCompleted)) {
            delay(DEFERRED_STARTUP_REFRESH_MILLIS)
            reportBadgeViewModel.refresh()
        }
    }
    // Each back stack change cancels the previous run. A guarded route blocks touches for 400 ms
    // from its latest entry; a route that is not guarded unblocks at once, even if an earlier
    // timer was still pending.
    LaunchedEffect(backStackEntry) {
        val currentRoute = backStackEntry?.destination?.route
        if (!shouldBlockNavigationInput(currentRoute)) {
            navigationInputBlocked.value = false
            return@LaunchedEffect
        }
        navigationInputBlocked.value = true
        delay(NAVIGATION_TOUCH_GUARD_MILLIS)
        navigationInputBlocked.value = false
    }

    // Sign-in, rejection and deactivation can arrive on any screen; AuthEventCollector resets the
    // pending exit plan, link tokens and city picker and navigates.
    LaunchedEffect(Unit) {
        viewModel.authEvents.collect(
            AuthEventCollector(
                navController,
                viewModel,
                showCityPickerState,
                deferredExternalActionsState,
                onboardingExitRequestedState,
                onboardingExitMainRouteState,
                onboardingExitDetailPathState,
                onboardingExitDetailParametersState,
                pendingActivationTokenState,
                pendingResetTokenState,
            ),
        )
    }

    // The notification prompt needs all of these at once: API 33 or newer, a non-blank token,
    // finished onboarding, a requested flag equal to false, and a current route under "main/".
    // Because the back stack entry is a key, the check reruns after each navigation until those
    // hold.
    LaunchedEffect(token, onboardingCompleted, notificationPermissionRequested, backStackEntry) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@LaunchedEffect
        if (token.isNullOrBlank() || !onboardingCompleted || notificationPermissionRequested != false) return@LaunchedEffect
        val route = backStackEntry?.destination?.route ?: return@LaunchedEffect
        if (!route.startsWith("main/")) return@LaunchedEffect

        val hasSystemPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        // When the permission is already granted, for example from system settings, the flag is
        // recorded without showing a dialog.
        if (hasSystemPermission) {
            viewModel.markNotificationPermissionRequested()
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    LaunchedEffect(Unit) {
        // App actions are stored in saveable state and replayed when the app is ready; a newer
        // action of a kind replaces an older pending one. Link tokens go to onboarding.
        IntentRouter.events.collect(
            IntentActionCollector(
                navController,
                deferredExternalActionsState,
                pendingActivationTokenState,
                pendingResetTokenState,
            ),
        )
    }

    // Every deferred action has its own effect keyed on its pending value and on the readiness
    // inputs, so it rechecks after each token or route change and fires on the first run where it
    // is ready. Example: draft "hi there" and composer action X give
    // "chat/new?preset=hi%20there&composerAction=X". A blank draft is dropped, and with nothing
    // left the route is plain "chat/new".
    LaunchedEffect(deferredExternalActions.pendingStartNewChat, token, onboardingCompleted, currentRoute) {
        val pending = deferredExternalActions.pendingStartNewChat ?: return@LaunchedEffect
        if (!isDeferredAppActionReady(token, onboardingCompleted, currentRoute)) return@LaunchedEffect

        val query = buildList {
            pending.draft?.takeIf { it.isNotBlank() }?.let { add("preset=${Uri.encode(it)}") }
            pending.composerAction?.let { action -> add("composerAction=${Uri.encode(action.name)}") }
        }.joinToString("&")
        navController.navigate(if (query.isBlank()) "chat/new" else "chat/new?$query")
        // Consuming after navigating changes this effect's key; the rerun then stops at the null
        // check, so the chat opens once.
        deferredExternalActions = deferredExternalActions.consumeStartNewChat()
    }

    LaunchedEffect(deferredExternalActions.pendingOpenChatSessionId, token, onboardingCompleted, currentRoute) {
        val sessionId = deferredExternalActions.pendingOpenChatSessionId ?: return@LaunchedEffect
        if (!isDeferredAppActionReady(token, onboardingCompleted, currentRoute)) return@LaunchedEffect

        // The session id is URI-encoded so that characters such as "/" or "?" stay inside the path
        // segment; launchSingleTop keeps the chat destination from being stacked twice when it is
        // already on top.
        navController.navigate("chat/${Uri.encode(sessionId)}") { launchSingleTop = true }
        deferredExternalActions = deferredExternalActions.consumeOpenChat()
    }

    LaunchedEffect(deferredExternalActions.pendingMorningBrief, token, onboardingCompleted, currentRoute) {
        if (deferredExternalActions.pendingMorningBrief && isDeferredAppActionReady(token, onboardingCompleted, currentRoute)) {
            // launchSingleTop keeps a main entry on top with its saved tab, so the tab is set there
            // too, and a cold start's preference for the chat tab gives way.
            initialTabPreferencePending.value = false
            // The tab is written only when the current entry is a main/{tab} entry; from any other
            // destination only the navigate call below applies.
            navController.currentBackStackEntry?.takeIf { it.destination.route == "main/{tab}" }
                ?.savedStateHandle?.set(SELECTED_MAIN_TAB_STATE_KEY, "fentatro")
            navController.navigate("main/fentatro") { launchSingleTop = true }
            deferredExternalActions = deferredExternalActions.consumeMorningBrief()
        }
    }

    // The early return keeps this effect idle on every rerun caused by token or route changes
    // while no exit has been requested.
    LaunchedEffect(onboardingExitRequested, token, onboardingCompleted, currentRoute) {
        if (!onboardingExitRequested) return@LaunchedEffect
        // The activation token is cleared so that a later visit to onboarding cannot reuse it. The
        // saved plan pieces are restored with "main/chat" as the default main route, and
        // resolveOnboardingExitPlan then adjusts that plan according to which deferred actions are
        // still pending.
        if (shouldExitOnboarding(onboardingExitRequested, token, onboardingCompleted, currentRoute)) {
            pendingActivationToken = null
            val appliedPlan = restoreOnboardingExitBackStackPlan(
                mainRoute = onboardingExitMainRoute ?: "main/chat",
                detailPath = onboardingExitDetailPath,
                detailParameters = onboardingExitDetailParameters,
            )
            val resolvedPlan = resolveOnboardingExitPlan(
                requested = appliedPlan ?: OnboardingExitBackStackPlan(mainRoute = "main/chat"),
                hasPendingStartNewChat = deferredExternalActions.pendingStartNewChat != null,
                hasPendingOpenChat = deferredExternalActions.pendingOpenChatSessionId != null,
                pendingMorningBrief = deferredExternalActions.pendingMorningBrief,
                pendingOpenNotifications = deferredExternalActions.pendingOpenNotifications,
            )
            // popUpTo "onboarding" inclusive removes onboarding from the back stack, so Back from
            // the main route cannot return to it. Any detail route is pushed afterwards, on top of
            // the main route, with each value URI-encoded.
            navController.navigate(resolvedPlan.mainRoute) {
                popUpTo("onboarding") { inclusive = true }
            }
            resolvedPlan.detailRoute?.let { detailRoute ->
                navController.navigate(detailRoute.toNavigationRoute { value -> Uri.encode(value) })
            }
        } else if (shouldClearOnboardingExitRequest(onboardingExitRequested, currentRoute)) {
            // The plan is acknowledged to the view model only when the saved pieces still restore
            // into one; then all four saved fields are reset.
            restoreOnboardingExitBackStackPlan(
                mainRoute = onboardingExitMainRoute,
                detailPath = onboardingExitDetailPath,
                detailParameters = onboardingExitDetailParameters,
            )?.let { plan ->
                viewModel.acknowledgeAppliedOnboardingExit(plan)
            }
            // Resetting the flag makes later reruns stop at the first check until OnboardingScreen
            // requests another exit.
            onboardingExitRequested = false
            onboardingExitMainRoute = null
            onboardingExitDetailPath = null
            onboardingExitDetailParameters = null
        }
    }

    // Pending notifications open the "alerts" destination, following the same readiness check and
    // consume-after-navigate order as the other deferred actions.
    LaunchedEffect(deferredExternalActions.pendingOpenNotifications, token, onboardingCompleted, currentRoute) {
        if (deferredExternalActions.pendingOpenNotifications && isDeferredAppActionReady(token, onboardingCompleted, currentRoute)) {
            navController.navigate("alerts") { launchSingleTop = true }
            deferredExternalActions = deferredExternalActions.consumeOpenNotifications()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        NavHost(
            navController = navController,
            startDestination = startRoute,
        ) {
            // isAuthorized needs a token, finished onboarding and no pending password change.
            // onAuthenticated nulls the saved plan pieces, so the exit effect falls back to the
            // default "main/chat" plan.
            composable("onboarding") {
                OnboardingScreen(
                    isAuthorized = !token.isNullOrBlank() && onboardingCompleted && !startupState.requiresPasswordChange,
                    onAuthenticated = {
                        onboardingExitRequested = true
                        onboardingExitMainRoute = null
                        onboardingExitDetailPath = null
                        onboardingExitDetailParameters = null
                    },
                    activationToken = pendingActivationToken,
                    resetPasswordToken = pendingResetToken,
                    onPasswordResetComplete = { pendingResetToken = null },
                )
            }
            // Continuing from the deactivated screen replaces it with onboarding, so Back does not
            // lead to it again.
            composable("deactivated") {
                DeactivatedScreen {
                    navController.navigate("onboarding") {
                        popUpTo("deactivated") { inclusive = true }
                    }
                }
            }
            // main/{tab} receives the shared badge, tab preference and city picker states, and its
            // entry's saved state holds the selected-tab key written by the morning brief effect
            // and by the appearance screen's Back.
            composable(
                route = "main/{tab}",
                arguments = listOf(navArgument("tab") { type = NavType.StringType }),
            ) { entry ->
                MainRoute(
                    reportBadgeViewModel,
                    initialTabPreferencePending,
                    showBrandBadgeState,
                    viewModelStoreOwner,
                    navController,
                    showCityPickerState,
                    entry,
                )
            }
            // factId is an optional query argument; without it the screen gets null and nothing is
            // highlighted.
            composable(
                route = "memory?factId={factId}",
                arguments = listOf(
                    navArgument("factId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { entry ->
                MemoryScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    highlightedFactId = entry.arguments?.getString("factId"),
                )
            }
            // A course segment is required to match this route; the trainer opens with
            // autoStartLesson set.
            composable("learning/{selected_learning_course}", arguments = listOf(
                navArgument("selected_learning_course") { type = NavType.StringType },
            )) {
                KnowledgeTrainerScreen(onBack = rememberOneShotNavigationAction { navController.popBackStack() }, autoStartLesson = true)
            }
            // "open-loops" reuses the memory screen, opened at section index 4.
            composable("open-loops") {
                MemoryScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    initialSection = 4,
                )
            }
            // A missing projectId becomes an empty string. Chats opened or started from a project
            // carry its id as the projectId query argument.
            composable(
                route = "projects/{projectId}",
                arguments = listOf(navArgument("projectId") { type = NavType.StringType }),
            ) { entry ->
                val projectId = entry.arguments?.getString("projectId").orEmpty()
                ProjectDetailScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onOpenChat = { sessionId ->
                        navController.navigate("chat/${Uri.encode(sessionId)}?projectId=${Uri.encode(projectId)}")
                    },
                    onNewChat = { project -> navController.navigate("chat/new?projectId=${Uri.encode(project.id)}") },
                )
            }
            // A blank prompt starts a plain new chat; otherwise the prompt is sent as the preset.
            composable("media") {
                MediaGalleryScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onReusePrompt = { prompt ->
                        navController.navigate(if (prompt.isBlank()) "chat/new" else "chat/new?preset=${Uri.encode(prompt)}") {
                            launchSingleTop = true
                        }
                    },
                    onOpenSession = { sessionId ->
                        navController.navigate("chat/${Uri.encode(sessionId)}") { launchSingleTop = true }
                    },
                )
            }
            composable("calendar") {
                CalendarScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            // The request text is sent as both the visible and the prompt argument of a new chat.
            composable("brief") {
                ReportsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onSendRequest = { text ->
                        navController.navigate("chat/new?visible=${Uri.encode(text)}&prompt=${Uri.encode(text)}") {
                            launchSingleTop = true
                        }
                    },
                )
            }
            // The same reports screen as "brief", opened on the schedule section.
            composable("settings/brief") {
                ReportsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    initialSection = ReportsSection.SCHEDULE,
                    onSendRequest = { text ->
                        navController.navigate("chat/new?visible=${Uri.encode(text)}&prompt=${Uri.encode(text)}") {
                            launchSingleTop = true
                        }
                    },
                )
            }
            // The settings hub links to diagnostics and security with launchSingleTop, so repeated
            // taps do not stack copies.
            composable("settings") {
                SettingsHubScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onOpenDiagnostics = { navController.navigate("settings/diagnostics") { launchSingleTop = true } },
                    onOpenSecurity = { navController.navigate("settings/security") { launchSingleTop = true } },
                )
            }
            // "alerts" and "reminders" show the same screen with the same callbacks.
            composable("alerts") {
                AlertsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onOpenNotificationSettings = { navController.navigate("alerts/settings") { launchSingleTop = true } },
                    onOpenMediaGallery = { navController.navigate("media") { launchSingleTop = true } },
                )
            }
            composable("reminders") {
                AlertsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onOpenNotificationSettings = { navController.navigate("alerts/settings") { launchSingleTop = true } },
                    onOpenMediaGallery = { navController.navigate("media") { launchSingleTop = true } },
                )
            }
            composable("settings/tone") {
                ToneSettingsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            composable("settings/voice") {
                FentatroVoiceSettingsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            // "alerts/settings" and "settings/notifications" both show NotificationSettingsScreen.
            composable("alerts/settings") {
                NotificationSettingsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            composable("settings/notifications") {
                NotificationSettingsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            composable("settings/appearance") {
                AppearanceSettingsScreen(
                    onBack = rememberOneShotNavigationAction {
                        // Before popping, "more" is written into the previous entry's saved state
                        // under the tab key, so a main entry underneath reopens on that tab.
                        navController.previousBackStackEntry?.savedStateHandle?.set(SELECTED_MAIN_TAB_STATE_KEY, "more")
                        navController.popBackStack()
                    },
                )
            }
            composable("settings/diagnostics") {
                DiagnosticsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                )
            }
            composable("settings/security") {
                SecuritySessionsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onAccountDeleted = {
                        showCityPicker = false
                        navController.navigate("onboarding") {
                            // popUpTo the graph's start destination inclusive clears the back
                            // stack from the start, so onboarding is left as the only way forward
                            // after deletion.
                            popUpTo(navController.graph.startDestinationId) { inclusive = true }
                            launchSingleTop = true
                        }
                    },
                )
            }
            // citySearch is a Boolean query argument defaulting to false; when true, the account
            // screen opens focused on city search.
            composable(
                "settings/account?citySearch={citySearch}",
                arguments = listOf(navArgument("citySearch") {
                    type = NavType.BoolType
                    defaultValue = false
                }),
            ) { entry ->
                AccountSettingsScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    focusCitySearch = entry.arguments?.getBoolean("citySearch") ?: false,
                )
            }
            // A captured code becomes the path segment of the confirm route.
            composable("web-pair/scanner") {
                WebPairScannerScreen(
                    onBack = rememberOneShotNavigationAction { navController.popBackStack() },
                    onCodeCaptured = { code ->
                        navController.navigate("web-pair/confirm/$code") { launchSingleTop = true }
                    },
                )
            }
            composable(
                route = "web-pair/confirm/{code}",
                arguments = listOf(navArgument("code") { type = NavType.StringType }),
            ) { entry ->
                val code = entry.arguments?.getString("code").orEmpty()
                // Remembered per entry id, so all three callbacks share one guard and the
                // popBackStack calls run through the same runOnce.
                val confirmGuard = remember(entry.id) { OneShotNavigationGuard() }
                WebPairConfirmScreen(
                    pairingCode = code,
                    onClose = { confirmGuard.runOnce { navController.popBackStack() } },
                    onPaired = { confirmGuard.runOnce { navController.popBackStack() } },
                    onScanAnother = { confirmGuard.runOnce { navController.popBackStack() } },
                )
            }
            // sessionId is the required path segment ("new" for new chats in the navigate calls
            // above); every other argument is an optional query parameter, where strings default
            // to null and webSearch and detailed to false.
            composable(
                route = "chat/{sessionId}?preset={preset}&draft={draft}&brief={brief}&visible={visible}&prompt={prompt}&projectId={projectId}&agentEvent={agentEvent}&agentSource={agentSource}&agentType={agentType}&agentTitle={agentTitle}&agentSummary={agentSummary}&agentData={agentData}&agentActions={agentActions}&webSearch={webSearch}&detailed={detailed}&composerAction={composerAction}",
                arguments = listOf(
                    navArgument("sessionId") { type = NavType.StringType },
                    navArgument("preset") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("draft") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("brief") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("visible") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("prompt") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("projectId") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentEvent") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentSource") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentType") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentTitle") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentSummary") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentData") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("agentActions") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                    navArgument("webSearch") {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                    navArgument("detailed") {
                        type = NavType.BoolType
                        defaultValue = false
                    },
                    navArgument("composerAction") {
                        type = NavType.StringType
                        nullable = true
                        defaultValue = null
                    },
                ),
            ) { entry ->
                val sessionId = entry.arguments?.getString("sessionId")
                val preset = entry.arguments?.getString("preset").orEmpty()
                val prompt = entry.arguments?.getString("prompt").orEmpty()
                // Only an exact enum name match yields a composer action; an unknown or missing
                // name gives null.
                val composerAction = entry.arguments?.getString("composerAction")?.let { raw ->
                    IntentRouter.ComposerLaunchAction.entries.firstOrNull { action -> action.name == raw }
                }
                // Scoped to this back stack entry, so each chat entry has its own ChatViewModel.
                val chatViewModel: ChatViewModel = hiltViewModel(entry)
                // A brief the route asks for ("morning", "evening") is generated into a chat session
                // of its own, which then takes this entry's place.
                entry.arguments?.getString("brief")?.let { briefType ->
                    val settingsViewModel: SettingsViewModel = hiltViewModel(entry)
                    // Keyed on the entry id and brief type, so the brief is requested once per
                    // entry; the callback pops this entry (inclusive) while opening the new chat.
                    LaunchedEffect(entry.id, briefType) {
                        settingsViewModel.requestBrief(briefType) { chatId ->
                            navController.navigate("chat/${Uri.encode(chatId)}") {
                                popUpTo(entry.destination.id) { inclusive = true }
                            }
                        }
                    }
                }
                val agentEventId = entry.arguments?.getString("agentEvent")
                // A context exists only when agentEvent is present. Unknown source or type names
                // fall back to SYSTEM and RECOMMENDATION, and a blank prompt falls back to the
                // preset.
                val agentContext = agentEventId?.let {
                    AgentChatContext(
                        it,
                        AgentSource.entries.firstOrNull { s -> s.name == entry.arguments?.getString("agentSource") } ?: AgentSource.SYSTEM,
                        AgentEventType.entries.firstOrNull { t -> t.name == entry.arguments?.getString("agentType") } ?: AgentEventType.RECOMMENDATION,
                        entry.arguments?.getString("agentTitle").orEmpty(),
                        entry.arguments?.getString("agentSummary").orEmpty(),
                        decodeAgentRelatedData(entry.arguments?.getString("agentData")),
                        decodeAgentActions(entry.arguments?.getString("agentActions")),
                        prompt.ifBlank { preset },
                        entry.arguments?.getBoolean("webSearch") ?: false,
                    )
                }
                // The selected tab lives in the entry's saved state under the shared key,
                // defaulting to "chat".
                val selectedTabHandle = remember(entry) {
                    entry.savedStateHandle.getStateFlow(SELECTED_MAIN_TAB_STATE_KEY, "chat")
                }
                val selectedTab = selectedTabHandle.collectAsStateWithLifecycle()
                // The local tab is saveable and keyed on the entry id, so each chat entry
                // remembers its own tab across recreation.
                val chatTabState = rememberSaveable(entry.id) { mutableStateOf("chat") }
                var chatTab by chatTabState
                // Reruns whenever the saved tab value changes; the effect object is invoked with
                // this coroutine scope.
                LaunchedEffect(selectedTab.value) {
                    RestoreChatTabEffect(selectedTab, chatTabState)(this)
                }
                // After each tab change, the seen-badge effect runs first, and then the badge is
                // refreshed.
                LaunchedEffect(chatTab) {
                    ChatReportBadgeSeenEffect(reportBadgeViewModel, chatTabState)(this)
                    reportBadgeViewModel.refresh()
                }
                MainScaffold(
                    chatTab,
                    { tab ->
                        chatTab = tab
                        // Selecting a tab writes both the local state and the saved-state key,
                        // keeping the two in step for the restore effect above.
                        entry.savedStateHandle[SELECTED_MAIN_TAB_STATE_KEY] = tab
                    },
                    showBrandBadge,
                    true,
                ) { route, topBarVisible, bottomBarVisible, windowGeometryStable, bottomHazeVisibility ->
                    MainTabContent(
                        viewModelStoreOwner,
                        navController,
                        entry,
                        sessionId,
                        preset,
                        composerAction,
                        agentContext,
                        chatTabState,
                        chatViewModel,
                        showCityPickerState,
                        route,
                        topBarVisible,
                        bottomBarVisible,
                        windowGeometryStable,
                        bottomHazeVisibility,
                    )
                }
            }
        }
        // The dialog needs both the flag and a token, plus a current back stack entry whose scope
        // supplies the SettingsViewModel.
        if (showCityPicker && !token.isNullOrBlank()) {
            backStackEntry?.let { entry ->
                val settingsViewModel: SettingsViewModel = hiltViewModel(entry)
                CityPickerDialogHost(true, { showCityPicker = false }, settingsViewModel)
            }
        }
        if (navigationInputBlocked.value) {
            // Swallows every touch while a navigation transition is settling.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(100f)
                    .pointerInput(backStackEntry) {
                        // The loop consumes every pointer change until the block leaves
                        // composition; keying pointerInput on the back stack entry restarts it
                        // after each navigation.
                        awaitPointerEventScope {
                            while (true) {
                                awaitPointerEvent().changes.forEach { it.consume() }
                            }
                        }
                    },
            )
        }
        // The overlay gets a moment only while the authentication success logo is in flight;
        // onFinished clears that flag, which sets the moment back to null.
        BrandedLogoMotionOverlay(
            moment = if (authenticationSuccessLogoMomentInFlight) BrandedLogoMoment.AuthenticationSuccess else null,
            onFinished = { finishedMoment ->
                when (finishedMoment) {
                    BrandedLogoMoment.AuthenticationSuccess -> authenticationSuccessLogoMomentInFlight = false
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .zIndex(200f),
        ) {}
    }
}

/**
 * Delay before the first report badge refresh after startup or sign-in: 5 seconds.
 */
private const val DEFERRED_STARTUP_REFRESH_MILLIS = 5_000L

/**
 * Public constant; this composable does not read it.
 */
const val MAIN_PAGER_SNAP_THRESHOLD = 0.4f

/**
 * How long touches are swallowed after entering a route that shouldBlockNavigationInput flags: 400
 * ms.
 */
private const val NAVIGATION_TOUCH_GUARD_MILLIS = 400L

/**
 * Saved-state key for the selected main tab, shared by the morning brief effect, the chat route
 * and the appearance screen's Back handler.
 */
private const val SELECTED_MAIN_TAB_STATE_KEY = "selected-main-tab"
