/*
 * Runs the app's main tab pager with a bottom haze and a floating dock over it, and keeps the
 * pager page and the caller's selected route in step both ways. Dock taps and reduced-motion drags
 * go to onTabRequested first. If it returns false, they record a programmatic target page and call
 * onTab. A LaunchedEffect on selected then jumps the pager to that page. A second effect reports
 * settled user swipes back through onTab, but only while no scroll runs and no programmatic target
 * is pending. Each page gets lazy position lambdas and the outer bring-into-view behaviour.
 */
package com.fentatro.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.fentatro.app.analytics.AnalyticsService
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlin.math.abs
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest

/**
 * When onTabRequested returns true for a route, that switch is taken as handled elsewhere: no
 * analytics, no target page and no onTab call follow.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MainScaffold(
    selected: String,
    onTab: (String) -> Unit,
    dockEnabled: Boolean = false,
    swipeEnabled: Boolean = true,
    onTabRequested: (String) -> Boolean = { false },
    tabContent: @Composable (
        route: String,
        isSelected: Boolean,
        isNear: Boolean,
        isHiddenFromInput: () -> Boolean,
        hazeVisibility: () -> Float
    ) -> Unit,
) {
    // A route missing from MainTab.items gives -1 here, which is raised to 0, so the pager starts
    // on the first tab.
    val initialPage = MainTab.items.indexOfFirst { it.route == selected }.coerceAtLeast(0)

    val pagerState = rememberPagerState(
        initialPage = initialPage,
        pageCount = { MainTab.items.size }
    )
    // A swipe moves on to the next page once it passes 0.4 of a page.
    val pagerFlingBehavior = PagerDefaults.flingBehavior(
        state = pagerState,
        snapPositionalThreshold = 0.4f,
    )

    // While the soft keyboard shows, the haze and the dock below are hidden.
    val imeVisible = WindowInsets.isImeVisible
    val reduceMotion = LocalReduceAnimations.current
    // Non-null while a code-driven page change is under way; the settlement collector ignores
    // settled pages meanwhile, so a page passed through on the way is not reported as the user's
    // choice.
    var programmaticTargetPage by remember { mutableStateOf<Int?>(null) }

    // Keep the latest selection and callbacks without restarting the effects below.
    val currentSelected by rememberUpdatedState(selected)
    val currentOnTab by rememberUpdatedState(onTab)
    val currentOnTabRequested by rememberUpdatedState(onTabRequested)

    // Computed once; -1 if no tab has the route "chat".
    val chatIndex = remember { MainTab.items.indexOfFirst { it.route == "chat" } }
    val hazeVisibility = remember(pagerState) {
        {
            // Passes the fractional pager position, e.g. 1.3 when a third of the way from page 1
            // to page 2, read each time the lambda runs so callers get live values without
            // recomposing.
            chatBottomHazeVisibility(
                pagerState.currentPage + pagerState.currentPageOffsetFraction,
                chatIndex,
            )
        }
    }

    // Remembered without keys; it reads the rememberUpdatedState holders, so it still sees the
    // latest selection and callbacks.
    val onTabSelected = remember {
        { route: String ->
            if (currentOnTabRequested(route)) {
                Unit
            } else if (route != currentSelected) {
                val tab = MainTab.items.firstOrNull { it.route == route }
                // Falls back to the raw route when no tab matches it.
                AnalyticsService.trackTabSwitched(tab?.label ?: route)
                // The target is set before onTab runs, so the collector is already held off when
                // the selection changes.
                programmaticTargetPage = MainTab.items.indexOfFirst { it.route == route }
                    .coerceAtLeast(0)
                currentOnTab(route)
            }
        }
    }
    val density = LocalDensity.current
    // Reduced-motion swipes use a manual horizontal-drag gesture rather than the HorizontalPager's
    // own user scrolling.
    val reducedMotionSwipeModifier =
        if (reduceMotion && swipeEnabled) {
            // Keyed on selected, so the detector restarts on each tab change; onDragEnd still
            // reads currentSelected for the latest value.
            Modifier.pointerInput(selected, reduceMotion, swipeEnabled) {
                var accumulatedDragPx = 0f
                // 52 dp is turned into pixels with the current density, so the swipe distance is
                // the same on any screen.
                val thresholdPx = with(density) { 52.dp.toPx() }
                // The accumulator is reset on start, cancel and end, so no drag carries over into
                // the next. A null from reducedMotionSwipeTarget leaves the tab as it is.
                detectHorizontalDragGestures(
                    onDragStart = { accumulatedDragPx = 0f },
                    onDragCancel = { accumulatedDragPx = 0f },
                    onDragEnd = {
                        val selectedPage =
                            MainTab.items.indexOfFirst { it.route == currentSelected }.coerceAtLeast(0)
                        reducedMotionSwipeTarget(
                            selectedPage,
                            accumulatedDragPx,
                            thresholdPx,
                            MainTab.items.size,
                        )?.let { targetPage ->
                            val tab = MainTab.items[targetPage]
                            // Goes through the same onTabRequested check as a dock tap.
                            if (!currentOnTabRequested(tab.route)) {
                                AnalyticsService.trackTabSwitched(tab.label)
                                programmaticTargetPage = targetPage
                                currentOnTab(tab.route)
                            }
                        }
                        accumulatedDragPx = 0f
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()
                        accumulatedDragPx += dragAmount
                    },
                )
            }
        } else {
            Modifier
        }

    // Restarts on each new selection and cancels the previous run. mainTabProgrammaticTransition
    // picks None or Direct from the current page, the target and reduceMotion.
    LaunchedEffect(selected) {
        val targetPage = MainTab.items.indexOfFirst { it.route == selected }.coerceAtLeast(0)
        val transition =
            mainTabProgrammaticTransition(
                pagerState.currentPage,
                targetPage,
                reduceMotion,
            )
        if (transition == MainTabProgrammaticTransition.None) {
            // On None, a target left by onTabSelected for this same page is cleared, or the
            // collector would stay blocked.
            if (programmaticTargetPage == targetPage) programmaticTargetPage = null
            return@LaunchedEffect
        }
        programmaticTargetPage = targetPage
        try {
            when (transition) {
                MainTabProgrammaticTransition.None -> Unit
                // scrollToPage jumps straight to the page without animating.
                MainTabProgrammaticTransition.Direct -> pagerState.scrollToPage(targetPage)
            }
        } finally {
            // Runs even when a newer selection cancels this effect, but only clears a target that
            // still matches, so a newer one is not wiped.
            if (programmaticTargetPage == targetPage) programmaticTargetPage = null
        }
    }

    LaunchedEffect(pagerState) {
        // The three values are read as one snapshot; distinctUntilChanged skips repeats, and
        // collectLatest drops work for an outdated settlement.
        snapshotFlow {
            MainPagerSettlement(
                settledPage = pagerState.settledPage,
                isScrolling = pagerState.isScrollInProgress,
                programmaticTargetPage = programmaticTargetPage,
            )
        }
            .distinctUntilChanged()
            .collectLatest { settlement ->
                if (!settlement.isScrolling && settlement.programmaticTargetPage == null) {
                    // getOrNull guards against a settled page outside the tab list; onTab is
                    // called only for a route that differs from the selection and that the request
                    // hook does not claim.
                    MainTab.items.getOrNull(settlement.settledPage)?.route?.let { route ->
                        if (route != currentSelected && !currentOnTabRequested(route)) {
                            currentOnTab(route)
                        }
                    }
                }
            }
    }

    val colors = LocalErmColors.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // A page's request to show a rectangle leaves the pager where it is: the chat composer follows
        // its cursor as a long text scrolls in it, and a cursor past the page's right edge would turn
        // the pager a whole page, to "Ещё". Pages inside keep the ordinary behaviour.
        val pageBringIntoViewSpec = LocalBringIntoViewSpec.current
        // Applies only to the pager itself; the page content below gets the outer spec back.
        CompositionLocalProvider(LocalBringIntoViewSpec provides MainPagerBringIntoViewSpec) {
            HorizontalPager(
                state = pagerState,
                beyondViewportPageCount = mainPagerPreloadCount(MainTab.items.size),
                flingBehavior = pagerFlingBehavior,
                userScrollEnabled = swipeEnabled && !reduceMotion,
                // Pages are keyed by their tab route.
                key = { page -> MainTab.items[page].route },
                modifier = Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(WindowInsets.statusBars.only(WindowInsetsSides.Horizontal))
                    .then(reducedMotionSwipeModifier),
            ) { page ->
                val isNear by remember(pagerState, page) {
                    // True for the current page and its neighbours, e.g. pages 1, 2 and 3 when
                    // page 2 is current; derivedStateOf recomposes only when the result flips.
                    derivedStateOf { abs(pagerState.currentPage - page) <= 1 }
                }
                val isSelected by remember(pagerState, page) {
                    derivedStateOf { pagerState.currentPage == page }
                }
                // A plain lambda, so the check reads the current page each time it runs rather
                // than at composition.
                val isHiddenFromInput = remember(pagerState, page) {
                    { pagerState.currentPage != page }
                }
                // Restores the spec captured outside the pager, so scrolling inside a page still
                // brings rectangles into view.
                CompositionLocalProvider(LocalBringIntoViewSpec provides pageBringIntoViewSpec) {
                    tabContent(
                        MainTab.items[page].route,
                        isSelected,
                        isNear,
                        isHiddenFromInput,
                        hazeVisibility,
                    )
                }
            }
        }

        // A 184 dp haze behind the dock; its fades last 180 ms as passed to motionDurationMillis
        // with reduceMotion.
        AnimatedVisibility(
            visible = !imeVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(184.dp),
            enter = fadeIn(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.standardEasing)),
            exit = fadeOut(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.exitEasing)),
        ) {
            PagerAwareRootBottomHaze(
                pagerState,
                Modifier.fillMaxSize(),
            )
        }

        // The dock also slides by a fifth of its own height, e.g. 16 px for an 80 px dock.
        AnimatedVisibility(
            visible = !imeVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.standardEasing)) +
                slideInVertically(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.standardEasing)) { it / 5 },
            exit = fadeOut(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.exitEasing)) +
                slideOutVertically(tween(motionDurationMillis(reduceMotion, 180), easing = FentatroMotion.exitEasing)) { it / 5 },
        ) {
            // The dock gets the selected route, not the pager's current page, as its selection.
            PagerAwareFlowDock(
                pagerState,
                selected,
                dockEnabled,
                onTabSelected,
                Modifier
                    .navigationBarsPadding()
                    .padding(bottom = 8.dp),
            )
        }
    }
}

/** Asks no scroll of the main pager for a rectangle its pages want shown. */
private val MainPagerBringIntoViewSpec = object : BringIntoViewSpec {
    // Returns zero for every request, so the pager never scrolls to show a rectangle.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float = 0f
}
