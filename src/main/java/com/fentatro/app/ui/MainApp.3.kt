/*
 * Pure helpers and two composables tie the main tab pager to startup auth state, the bottom haze,
 * the dock indicator, settlement dispatch and navigation. The composables wrap the pager state in
 * remembered lambdas. Each lambda reads the page and offset each time it is called, and the haze
 * and dock use those readings. The pure functions classify pages and routes, pick swipe targets
 * and decide when to dispatch or navigate. The logout helper applies a fixed policy that clears
 * the root graph.
 */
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
 * The observed state takes precedence over the preloaded one. The result is null only when both
 * are null.
 */
fun resolveStartupState(
    observed: AuthStartupState?,
    preloaded: AuthStartupState?,
): AuthStartupState? = observed ?: preloaded

/**
 * A page being dragged into view is not active until the pager settles on it.
 */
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

/**
 * Returns 0 for any page count, so pageCount never affects the result.
 */
fun mainPagerPreloadCount(pageCount: Int): Int = 0

fun rootBottomHazeStrength(
    pagerPosition: Float,
    chatPage: Int,
): Float {
    // A negative index means no chat tab was found. In that case the haze stays at full strength.
    if (chatPage < 0) return 1f
    // A NaN or infinite position falls back to the chat page itself, which yields strength 0.
    val safePosition = pagerPosition.takeIf(Float::isFinite) ?: chatPage.toFloat()
    // The strength is the distance from the chat page, clamped to 0..1. With chat at 2, position
    // 1.4 gives 0.6 and position 4 gives 1.
    return kotlin.math.abs(safePosition - chatPage).coerceIn(0f, 1f)
}

fun chatBottomHazeVisibility(
    pagerPosition: Float,
    chatPage: Int,
): Float {
    if (chatPage < 0) return 1f
    // This is the complement of the root haze. With chat at 2, position 1.4 gives 0.4, so the two
    // hazes cross-fade.
    return 1f - rootBottomHazeStrength(pagerPosition, chatPage)
}

@Composable
internal fun PagerAwareRootBottomHaze(
    pagerState: PagerState,
    modifier: Modifier = Modifier,
) {
    // This is -1 when no tab has route "chat", which both haze functions treat as having no chat
    // page.
    val chatTabIndex = remember { MainTab.items.indexOfFirst { it.route == "chat" } }
    // The lambda is keyed on pagerState and reads live values on each call. For example, page 1
    // with offset 0.5 gives position 1.5.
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
        expanded = false,
        animateStrength = false,
        strengthProvider = bottomHazeStrength,
    )
}

@Composable
internal fun PagerAwareFlowDock(
    pagerState: PagerState,
    selectedRoute: String,
    stateLayoutEnabled: Boolean,
    onRouteChanged: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The indicator position is read lazily, the same way as the haze strength, so it follows the
    // drag offset.
    val dockIndicatorPosition = remember(pagerState) {
        {
            mainTabIndicatorPosition(
                currentPage = pagerState.currentPage,
                currentPageOffsetFraction = pagerState.currentPageOffsetFraction,
                pageCount = MainTab.items.size,
            )
        }
    }
    // The sheen is enabled only while no scroll is in progress.
    val dockPositionIsStable = remember(pagerState) { { !pagerState.isScrollInProgress } }
    FlowDock(
        selected = selectedRoute,
        indicatorPosition = dockIndicatorPosition,
        showBadges = stateLayoutEnabled,
        modifier = modifier,
        onTab = onRouteChanged,
        isSheenEnabled = dockPositionIsStable,
    )
}

/**
 * Dispatch happens only when the pager is at rest, no programmatic target is pending, and the
 * settled route differs from the selected one.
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
 * A null target always navigates. Otherwise navigation happens only when the session id changes.
 */
fun shouldNavigateToChatSession(
    currentSessionId: String?,
    targetSessionId: String?,
): Boolean = targetSessionId == null || targetSessionId != currentSessionId

/**
 * Equal pages give None. Any other pair gives Direct, whatever reduceAnimations is.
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
    // An empty pager or an out-of-range current page yields no target.
    if (pageCount <= 0 || currentPage !in 0 until pageCount) return null
    if (kotlin.math.abs(dragDistancePx) < minDistancePx) return null
    // A negative drag moves forward. With 4 pages, page 2 and a drag of -80 against a minimum of
    // 50 give 3. From page 3, the target would be 4, which is out of range and gives null.
    val target = currentPage + if (dragDistancePx < 0f) 1 else -1
    return target.takeIf { it in 0 until pageCount }
}

/**
 * Groups the values that shouldDispatchPagerSettlement reads from the pager.
 */
internal data class MainPagerSettlement(
    val settledPage: Int,
    val isScrolling: Boolean,
    val programmaticTargetPage: Int?,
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
    // The graph id is read before navigate is called, so popUpTo targets the root graph.
    val graphId = graph.id
    navigate(policy.destination) {
        if (policy.clearRootGraph) {
            // With inclusive true, the root graph's entries are popped, which leaves onboarding as
            // the only destination on the back stack.
            popUpTo(graphId) { inclusive = policy.inclusive }
        }
    }
}
