package com.fentatro.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import com.fentatro.app.R
import com.fentatro.app.data.auth.AuthStartupState
import com.fentatro.app.ui.components.FloatingBottomHaze
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The observed state wins, and the preloaded state is used only while nothing has been observed.
 */
fun resolveStartupState(
    observed: AuthStartupState?,
    preloaded: AuthStartupState?,
): AuthStartupState? = observed ?: preloaded

fun isMainPagerPageLifecycleActive(page: Int, settledPage: Int): Boolean =
    page == settledPage

/**
 * While scrolling, every composed page draws its overlay. At rest, only the settled page does.
 */
fun shouldComposePageOverlay(page: Int, settledPage: Int, scrolling: Boolean): Boolean =
    scrolling || page == settledPage

// Geometry is tracked only for the settled page while the pager is at rest.
fun shouldTrackMainPagerPageGeometry(page: Int, settledPage: Int, scrolling: Boolean): Boolean =
    !scrolling && page == settledPage

fun mainPagerPreloadCount(pageCount: Int): Int = 0

fun rootBottomHazeStrength(
    pagerPosition: Float,
    chatPage: Int,
): Float {
    // Without a chat tab the haze stays at full strength.
    if (chatPage < 0) return 1f
    // A non-finite position falls back to the chat page itself, which gives strength 0. For
    // example, position 1.25 with chat page 1 gives 0.25, and position 3.0 gives 2.0, clamped to
    // 1.
    val safePosition = pagerPosition.takeIf(Float::isFinite) ?: chatPage.toFloat()
    return kotlin.math.abs(safePosition - chatPage).coerceIn(0f, 1f)
}

fun chatBottomHazeVisibility(
    pagerPosition: Float,
    chatPage: Int,
): Float {
    if (chatPage < 0) return 1f
    // This is the complement of the root haze, so at position 1.25 with chat page 1 the chat haze
    // is 0.75. The two always sum to 1 when a chat tab exists.
    return 1f - rootBottomHazeStrength(pagerPosition, chatPage)
}

@Composable
private fun PagerAwareRootBottomHaze(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
) {
    // This is -1 when no tab has the "chat" route, which makes the haze helpers return 1.
    val chatTabIndex = remember { MainTab.items.indexOfFirst { it.route == "chat" } }
    // The lambda reads pager state each time it is invoked, so it reflects the current scroll
    // position rather than the value at composition.
    val bottomHazeStrength = remember(pagerState) {
        {
            rootBottomHazeStrength(
                pagerPosition = pagerState.currentPage + pagerState.currentPageOffsetFraction,
                chatPage = chatTabIndex,
            )
        }
    }
    FloatingBottomHaze(
        modifier = modifier,
        interactive = false,
        animateVisibility = false,
        visibilityFraction = bottomHazeStrength,
    )
}

@Composable
private fun PagerAwareFlowDock(
    pagerState: PagerState,
    selectedRoute: String,
    stateLayoutEnabled: Boolean,
    onRouteChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val dockIndicatorPosition = remember(pagerState) {
        {
            mainTabIndicatorPosition(
                pageIndex = pagerState.currentPage,
                pageOffsetFraction = pagerState.currentPageOffsetFraction,
                pageCount = MainTab.items.size,
            )
        }
    }
    val dockPositionIsStable = remember(pagerState) { { !pagerState.isScrollInProgress } }
    FlowDock(
        currentRoute = selectedRoute,
        tabIndicatorPosition = dockIndicatorPosition,
        adaptToColorLayer = stateLayoutEnabled,
        modifier = modifier,
        onTabSelected = onRouteChanged,
        dockPositionIsStable = dockPositionIsStable,
    )
}

@Composable
private fun MainScaffold(
    route: String,
    onRouteChanged: (String) -> Unit,
    enabled: Boolean,
    reducedMotion: Boolean,
    isRouteSelectionBlocked: (String) -> Boolean = { false },
    content: @Composable (
        page: Int,
        route: String,
        active: Boolean,
        composeOverlay: Boolean,
        trackGeometry: Boolean,
    ) -> Unit,
) {
    // An unknown route falls back to the first page.
    val selectedIndex = MainTab.items.indexOfFirst { it.route == route }.coerceAtLeast(0)
    val pagerState = rememberPagerState(
        initialPage = selectedIndex,
        pageCount = { MainTab.items.size },
    )
    val targetPage = remember { mutableStateOf<Int?>(null) }
    // A fresh registry is created whenever reducedMotion changes, and it is disabled under reduced
    // motion.
    val hazeTaintRegistry = remember(reducedMotion) {
        StandardHazeTaintRegistry(enabled = !reducedMotion)
    }
    val onRouteChangedState = rememberUpdatedState(onRouteChanged)
    val enabledState = rememberUpdatedState(enabled)
    val selectedRouteState = rememberUpdatedState(route)
    val currentPageState = rememberUpdatedState(pagerState.currentPage)
    val isRouteSelectionBlockedState = rememberUpdatedState(isRouteSelectionBlocked)
    // Clears the programmatic target once the pager has come to rest on it, by either currentPage
    // or settledPage. Until then, user scrolling stays disabled and settlement dispatch is
    // suppressed.
    LaunchedEffect(pagerState, targetPage) {
        snapshotFlow {
            val pendingTarget = targetPage.value
            MainPagerSettlement(
                currentPage = pagerState.currentPage,
                settledPage = pagerState.settledPage,
                isScrollInProgress = pagerState.isScrollInProgress,
                targetPage = pendingTarget,
            )
        }.collect { settlement ->
            if (
                settlement.targetPage == null ||
                (!settlement.isScrollInProgress && settlement.currentPage == settlement.targetPage) ||
                (!settlement.isScrollInProgress && settlement.settledPage == settlement.targetPage)
            ) {
                targetPage.value = null
            }
        }
    }
    // Reports a page the user settled on back to the caller as a route. distinctUntilChanged drops
    // repeats of an unchanged settlement, so one rest position reports at most once.
    LaunchedEffect(pagerState, MainTab.items, targetPage, enabledState) {
        snapshotFlow {
            MainPagerSettlement(
                currentPage = pagerState.currentPage,
                settledPage = pagerState.settledPage,
                isScrollInProgress = pagerState.isScrollInProgress,
                targetPage = targetPage.value,
            )
        }
            .distinctUntilChanged()
            .collect { settlement ->
                if (!shouldDispatchPagerSettlement(
                        scrolling = settlement.isScrollInProgress,
                        programmaticTargetPage = settlement.targetPage,
                        settledRoute = MainTab.items[settlement.settledPage].route,
                        selectedRoute = selectedRouteState.value,
                    )
                ) {
                    return@collect
                }
                if (enabledState.value) {
                    onRouteChangedState.value(MainTab.items[settlement.settledPage].route)
                }
            }
    }
    // Reconciles the pager with an externally chosen route. A pending target is released when
    // reduced motion is on, when it matches the new route, or when the pager already rests on that
    // page. Otherwise the in-flight move is left to finish.
    LaunchedEffect(route, reducedMotion) {
        val selected = MainTab.items.indexOfFirst { it.route == route }.coerceAtLeast(0)
        val active = targetPage.value
        if (active != null) {
            when {
                reducedMotion -> targetPage.value = null
                selected == active -> targetPage.value = null
                (!pagerState.isScrollInProgress && pagerState.currentPage == selected) -> targetPage.value = null
                else -> Unit // Keep an in-flight gesture/fling locked and settle it to the resolved route first.
            }
        } else if (pagerState.currentPage != selected) {
            when (
                mainTabProgrammaticTransition(
                    currentPage = pagerState.currentPage,
                    targetPage = selected,
                    reduceAnimations = reducedMotion,
                )
            ) {
                MainTabProgrammaticTransition.None -> Unit
                MainTabProgrammaticTransition.Direct -> {
                    // The target is held for the duration of scrollToPage so the settlement
                    // collector does not report the intermediate pages as route changes.
                    targetPage.value = selected
                    pagerState.scrollToPage(selected)
                    targetPage.value = null
                }
                else -> Unit
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The haze is marked tainted while the pager is at most 16 px wide in root coordinates.
        // Swiping is also off while a programmatic target is pending.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { coordinates ->
                    hazeTaintRegistry.setTainted(
                        tainted = coordinates.boundsInRoot().width <= 16f,
                    )
                },
            userScrollEnabled = enabled && targetPage.value == null,
            beyondViewportPageCount = 0,
            pageSpacing = 0.dp,
            pageSize = PageSize.Fill,
            pageContent = { page ->
                val active by remember(page, pagerState) {
                    // Only the settled page counts as active. A page being swiped into view is
                    // composed but stays inactive until the pager settles.
                    derivedStateOf { isMainPagerPageLifecycleActive(page, pagerState.settledPage) }
                }
                val composeOverlay by remember(page, pagerState) {
                    derivedStateOf {
                        shouldComposePageOverlay(page, pagerState.settledPage, pagerState.isScrollInProgress)
                    }
                }
                val trackGeometry by remember(page, pagerState) {
                    derivedStateOf {
                        shouldTrackMainPagerPageGeometry(page, pagerState.settledPage, pagerState.isScrollInProgress)
                    }
                }
                CompositionLocalProvider(
                    LocalStandardHazeTaintRegistry provides hazeTaintRegistry,
                    LocalReducedMotion provides reducedMotion,
                ) {
                    content(page, MainTab.items[page].route, active, composeOverlay, trackGeometry)
                }
            },
        )

        // The dock is shown once the main selection has resolved, one frame later unless
        // reduced motion is on.
        var startupDockReady by remember { mutableStateOf(false) }
        // Selection counts as resolved only when no programmatic target is pending. With an empty
        // tab list it never resolves.
        val hasResolvedMainSelection = run {
            selectedIndex in MainTab.items.indices && targetPage.value == null
        }
        // The dock is hidden while a target is pending and reappears after one frame once
        // resolved, or immediately under reduced motion.
        LaunchedEffect(hasResolvedMainSelection, reducedMotion) {
            if (!hasResolvedMainSelection) {
                startupDockReady = false
            } else if (!startupDockReady) {
                if (!reducedMotion) withFrameNanos { }
                startupDockReady = true
            }
        }

        // With no exit transition, the dock disappears instantly when disabled or during a
        // programmatic switch.
        AnimatedVisibility(
            visible = enabled && startupDockReady,
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars)
                .align(Alignment.BottomCenter)
                .zIndex(1f),
            enter = fadeIn(
                animationSpec = if (reducedMotion) snap() else tween(durationMillis = 90),
            ),
            exit = ExitTransition.None,
        ) {
            // Pass the live pager position into the haze and the dock.
            PagerAwareRootBottomHaze(
                pagerState = pagerState,
            )
            // Dock taps on blocked routes, unknown routes or the current page are ignored. The
            // target is set before reporting the route, which locks swiping until the pager
            // settles.
            PagerAwareFlowDock(
                pagerState = pagerState,
                selectedRoute = route,
                stateLayoutEnabled = !reducedMotion,
                onRouteChanged = { route ->
                    if (isRouteSelectionBlockedState.value(route)) return@PagerAwareFlowDock
                    val selected = MainTab.items.indexOfFirst { it.route == route }
                    if (selected < 0 || selected == currentPageState.value) return@PagerAwareFlowDock
                    targetPage.value = selected
                    onRouteChanged(route)
                },
            )
        }
    }
}

/**
 * A settlement is reported only at rest, with no programmatic move pending, and only when it
 * differs from the route already selected.
 */
fun shouldDispatchPagerSettlement(
    scrolling: Boolean,
    programmaticTargetPage: Int?,
    settledRoute: String,
    selectedRoute: String,
): Boolean =
    !scrolling &&
        programmaticTargetPage == null &&
        settledRoute != selectedRoute

/**
 * A null target always navigates. Otherwise navigation happens only when the session changes.
 */
fun shouldNavigateToChatSession(
    currentSessionId: String?,
    targetSessionId: String?,
): Boolean = targetSessionId == null || targetSessionId != currentSessionId

/**
 * Every page change is Direct, whether or not animations are reduced.
 */
fun mainTabProgrammaticTransition(
    currentPage: Int,
    targetPage: Int,
    reduceAnimations: Boolean,
): MainTabProgrammaticTransition = when {
    currentPage == targetPage -> MainTabProgrammaticTransition.None
    reduceAnimations -> MainTabProgrammaticTransition.Direct
    else -> MainTabProgrammaticTransition.Direct
}

/**
 * Resolves a reduced-motion swipe to the adjacent page, or null when the drag is too short or the
 * adjacent page is out of range.
 */
fun reducedMotionSwipeTarget(
    currentPage: Int,
    dragDistancePx: Float,
    minDistancePx: Float,
    pageCount: Int,
): Int? {
    // Rejects empty pagers and a current page outside the range.
    if (pageCount <= 0 || currentPage !in 0 until pageCount) return null
    if (kotlin.math.abs(dragDistancePx) < minDistancePx) return null
    // A leftward drag, which is negative, moves to the next page. For example, page 2 with a drag
    // of -120 px, a minimum of 100 px and 4 pages gives page 3.
    val target = currentPage + if (dragDistancePx < 0f) 1 else -1
    return target.takeIf { it in 0 until pageCount }
}

/**
 * Data-class equality is what lets distinctUntilChanged skip unchanged settlements.
 */
private data class MainPagerSettlement(
    val currentPage: Int,
    val settledPage: Int,
    val isScrollInProgress: Boolean,
    val targetPage: Int?,
)

/** Whether [destinationRoute] is shown inside the persistent main tab pager. */
fun usesPersistentTabPager(destinationRoute: String?): Boolean =
    destinationRoute == "main/{tab}" || destinationRoute?.startsWith("chat/") == true

/** True for every destination outside the persistent tab pager. */
fun shouldBlockNavigationInput(destinationRoute: String?): Boolean =
    destinationRoute != null && !usesPersistentTabPager(destinationRoute)

/** After logout navigation restarts at onboarding and clears the whole graph. */
fun logoutNavigationPolicy(): LogoutNavigationPolicy =
    LogoutNavigationPolicy(
        destination = "onboarding",
        clearRootGraph = true,
        inclusive = true,
    )

/** Applies [logoutNavigationPolicy] to this NavController. */
internal fun NavController.navigateAfterLogout() {
    val policy = logoutNavigationPolicy()
    // The graph id is read before navigating so that popUpTo targets the root graph.
    val graphId = graph.id
    navigate(policy.destination) {
        if (policy.clearRootGraph) {
            // When inclusive, popping the root graph itself clears the whole back stack, leaving
            // onboarding as the only entry.
            popUpTo(graphId) { inclusive = policy.inclusive }
        }
    }
}

@Suppress("UNUSED_PARAMETER")
@Composable
private fun DeactivatedScreen(onRetry: () -> Unit) {
    FullScreenState(
        title = stringResource(R.string.main_access_restricted),
        body = stringResource(R.string.main_device_deactivated),
    )
}
