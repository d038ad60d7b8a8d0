/*
 * Shows a list of media items in a full-screen dialog pager that can grow out of an origin
 * rectangle and shrink back into it when dismissed. One Animatable, transitionProgress, runs from
 * 0 (collapsed at the origin) to 1 (fully open). It drives the pager's clip, decides when the
 * controls may appear, and is animated back to 0 on dismiss. The settled pager page picks the
 * current item, reports page changes and re-shows the controls. Controls hide themselves after a
 * delay unless a page is being zoomed or panned, or the details sheet or menu holds a lock. Every
 * user action is forwarded to a callback together with the settled item.
 */
package com.fentatro.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.fentatro.app.R
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes no action for an empty list; otherwise it hands every action to a callback and calls
 * onDismiss exactly once, either at once or after the collapse animation finishes.
 */
@Composable
internal fun MediaGalleryViewerDialog(
    items: List<MediaItem>,
    initialIndex: Int,
    originBounds: MediaViewerOriginBounds? = null,
    state: MediaGalleryUiState,
    onDismiss: () -> Unit,
    onPageChanged: (Int) -> Unit,
    onSave: (MediaItem) -> Unit,
    onShare: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit,
    onFavorite: (MediaItem) -> Unit,
    onCopyPrompt: (MediaItem) -> Unit,
    onRepeat: (MediaItem) -> Unit,
    onOpenChat: (MediaItem) -> Unit,
    onReplaceVideo: (MediaItem, String) -> Unit,
) {
    // The early return is required: coerceIn on an empty range such as 0..-1 throws, so clamping
    // the index below would fail.
    if (items.isEmpty()) return

    // Clamps an out-of-range start, e.g. initialIndex 7 with 5 items gives 4, and -1 gives 0.
    val safeInitialIndex = initialIndex.coerceIn(items.indices)
    // The page count is read through a lambda, so it follows the current list size. The initial
    // page is only used the first time this state is remembered.
    val pagerState = rememberPagerState(
        initialPage = safeInitialIndex,
        pageCount = { items.size },
    )

    // Overlay metadata follows the settled page.
    val settledPage = pagerState.settledPage.coerceIn(items.indices)
    // settledPage only moves once a swipe comes to rest, so the title and favorite state do not
    // flicker mid-swipe. The clamp above keeps this index valid if the list shrinks.
    val currentItem = items[settledPage]
    // Display title of the settled item as computed from the UI state; the top bar shows it.
    val currentTitle = mediaDisplayTitle(currentItem, state)
    // Favorites are matched by URL, so two items with the same URL share one favorite state.
    val isFavorite = state.favoriteUrls.contains(currentItem.url)

    // Lock overlay visibility while the current page is actively zoomed or panned.
    var transformLockedPage by remember { mutableStateOf<Int?>(null) }
    // Lock while the details sheet or overflow menu is being interacted with.
    var detailsInteractionLocked by remember { mutableStateOf(false) }

    // Keep overlay visible by default so controls are reachable immediately.
    var chromeVisible by remember { mutableStateOf(true) }
    // Caption of the current item, falling back to its display title when blank.
    var currentTitle2 by remember(currentItem.url) {
        // Keyed by URL, so swiping to a new item rebuilds this value. A blank or null caption such
        // as "  " falls back to the display title. onTitleChange from the details sheet may later
        // overwrite it.
        mutableStateOf(currentItem.caption.orEmpty().ifBlank { currentTitle })
    }

    // Read once here and passed down, so the dialog, the pages and the transition all agree on
    // whether to animate.
    val reduceAnimations = LocalReduceAnimations.current
    val feedback = LocalHapticFeedback.current
    val coroutineScope = rememberCoroutineScope()
    // One map is shared by every page and recreated whenever the items list instance changes.
    val pageStates = remember(items) { mutableStateMapOf<Any?, Any?>() }

    // Starts collapsed at the origin bounds when there is one to expand from.
    val transitionProgress = remember(originBounds, reduceAnimations) {
        // 0f means collapsed onto the origin rect and 1f means fully open. Without an origin, or
        // with reduced animations, it starts open. Changing either key creates a fresh Animatable.
        Animatable(if (originBounds != null && !reduceAnimations) 0f else 1f)
    }
    // The 0.999 threshold avoids relying on an exact float equality with 1. Auto-hide waits for
    // this value.
    val transitionContentReady by remember(transitionProgress) {
        derivedStateOf { transitionProgress.value >= 0.999f }
    }
    // The controls are composed at 84% progress, slightly before the expansion ends.
    val chromeReady by remember(transitionProgress) {
        derivedStateOf { transitionProgress.value >= 0.84f }
    }
    // Stays IntSize.Zero until the first layout reports a size through onSizeChanged.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }

    // Duplicate dismiss requests are ignored while a dismissal is running.
    var dismissInProgress by remember { mutableStateOf(false) }
    // Animates back to the origin bounds when there is one; otherwise dismisses immediately.
    val onDismissRequest: () -> Unit = onDismissRequest@{
        // Back presses or taps that arrive while a dismissal is running are dropped.
        if (dismissInProgress) return@onDismissRequest
        // Dismisses at once if there is nothing to animate back to, animations are reduced, or the
        // view is already fully collapsed (progress 0.001 or less).
        if (originBounds == null || reduceAnimations || transitionProgress.value <= 0.001f) {
            dismissInProgress = true
            onDismiss()
            return@onDismissRequest
        }
        // The flag is set before launching, so a second request during the 220 ms collapse returns
        // early. The expansion effect also checks this flag, so it will not start expanding again.
        dismissInProgress = true
        coroutineScope.launch {
            transitionProgress.animateTo(
                0f,
                tween(
                    durationMillis = motionDurationMillis(false, 220),
                    easing = FentatroMotion.accelerateEasing,
                ),
            )
            // Runs only after animateTo returns, so the caller removes the dialog once it has
            // shrunk back to the origin.
            onDismiss()
        }
    }

    // Also runs on first composition, so the initial page is reported. Each new settled page shows
    // the controls again and clears any details lock left from the previous item.
    LaunchedEffect(settledPage) {
        onPageChanged(settledPage)
        chromeVisible = true
        detailsInteractionLocked = false
    }

    // Any change in these keys cancels the running block and starts it again, so a pending hide is
    // dropped and the 2.8 s countdown restarts. The auto-hide check gets the current visibility,
    // whether the view is fully open and not dismissing, and whether a transform or details lock
    // is held.
    LaunchedEffect(chromeVisible, settledPage, transformLockedPage, detailsInteractionLocked, transitionContentReady, dismissInProgress) {
        if (
            shouldAutoHideMediaViewerControls(
                chromeVisible,
                transitionContentReady && !dismissInProgress,
                transformLockedPage != null || detailsInteractionLocked,
            )
        ) {
            // If a key changes during this wait, the coroutine is cancelled and the assignment
            // below never runs.
            delay(2800L)
            chromeVisible = false
        }
    }

    // Start the shared-bounds expansion only once the dialog has a real viewport size.
    LaunchedEffect(originBounds, reduceAnimations, viewportSize) {
        // Returns until a real size is known. Because viewportSize is a key, the effect runs again
        // after layout and then starts the expansion.
        if (viewportSize.width <= 1 || viewportSize.height <= 1) return@LaunchedEffect
        if (originBounds != null && !reduceAnimations) {
            // A later size change, such as rotation, does not replay the animation once progress
            // has reached 1, and it does not fight a running collapse.
            if (transitionProgress.value < 1f && !dismissInProgress) {
                transitionProgress.animateTo(
                    targetValue = 1f,
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(false, 280),
                        easing = FentatroMotion.standardEasing,
                    ),
                )
            }
        } else {
            // With no origin or with reduced animations, jumps straight to fully open.
            transitionProgress.snapTo(1f)
        }
    }

    // Back press goes through onDismissRequest, so it gets the collapse animation. Taps outside
    // are ignored, and the dialog spans the full window behind the system bars.
    val dialogProperties = DialogProperties(
        dismissOnBackPress = true,
        dismissOnClickOutside = false,
        usePlatformDefaultWidth = false,
        decorFitsSystemWindows = false,
    )

    Dialog(
        onDismissRequest = onDismissRequest,
        properties = dialogProperties,
    ) {
        // Reaches the dialog's own window through the view parent and paints its system bars and
        // root background black. The deprecation suppression covers the bar colour setters.
        @Suppress("DEPRECATION")
        (LocalView.current.parent as? DialogWindowProvider)?.window?.apply {
            statusBarColor = android.graphics.Color.BLACK
            navigationBarColor = android.graphics.Color.BLACK
            decorView.rootView.setBackgroundColor(android.graphics.Color.BLACK)
        }

        // Forces left-to-right layout, so page order and the origin rect's left edge are not
        // mirrored in right-to-left locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { viewportSize = it }
                .background(MediaViewerScrimColor),
        ) {
            // Treats an origin with zero or negative width or height as absent, which turns off
            // the clip below.
            val originRect = originBounds?.takeIf { it.width > 0f && it.height > 0f }
            // During shared-bounds expand only: vertical inset ~2/3 from the target shortest-edge clip.
            val shortEdge = minOf(maxWidth.value, maxHeight.value)
            // Worked example: for a 400 by 800 dp box, shortEdge is 400, so the fraction is (400 *
            // 2 / 3) / 800 ≈ 0.333. It is zero once the expansion has finished.
            val verticalInsetFraction = if (transitionProgress.value < 1f) {
                (shortEdge * 2f / 3f) / maxHeight.value
            } else {
                0f
            }
            // The outer clip applies only while expanding from a usable origin. Once progress
            // reaches 1 the fraction is zero and the pager is no longer clipped.
            val pagerClipModifier = if (
                originBounds != null &&
                originRect != null &&
                !reduceAnimations &&
                verticalInsetFraction > 0f
            ) {
                // Rounds the outer bounds with the shared grid shape while the inner layer below
                // narrows the visible area.
                Modifier.clip(MediaGalleryGridSmoothShape)
            } else {
                // Plain Modifier means no outer clip once the view is open or there is no usable
                // origin.
                Modifier
            }

            Box(modifier = pagerClipModifier.fillMaxSize()) {
                // Pages are keyed by URL, so per-page state follows the item. Lazy layouts reject
                // duplicate keys, so two items with the same URL would fail here. One extra page
                // on each side is kept composed.
                HorizontalPager(
                    state = pagerState,
                    beyondViewportPageCount = 1,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Clips the pager to a band whose left and right edges stay fixed to
                            // the origin rect. Only the top and bottom move.
                            if (originBounds != null && originRect != null && transitionProgress.value < 1f) {
                                val grid = originRect
                                val targetTop = 0f
                                val targetBottom = size.height
                                // Worked example: with height 2400, fraction 0.333 and progress 0,
                                // the inset is about 800, leaving an 800-tall band. At progress
                                // 0.5 the inset is 400, and at 1 this branch is skipped entirely.
                                val inset = (targetBottom - targetTop) * verticalInsetFraction * (1f - transitionProgress.value)
                                // Without clip = true, the layer's shape would not limit drawing.
                                clip = true
                                shape = object : Shape {
                                    override fun createOutline(
                                        size: androidx.compose.ui.geometry.Size,
                                        layoutDirection: LayoutDirection,
                                        density: Density,
                                    ): Outline = Outline.Rectangle(
                                        androidx.compose.ui.geometry.Rect(
                                            left = grid.left,
                                            top = targetTop + inset,
                                            right = grid.left + grid.width,
                                            bottom = targetBottom - inset,
                                        ),
                                    )
                                }
                            }
                        },
                    key = { page -> items[page].url },
                ) { page ->
                    MediaGalleryPage(
                        item = items[page],
                        pageStates = pageStates,
                        reduceAnimations = reduceAnimations,
                        transitionProgress = transitionProgress.value,
                        isActive = page == settledPage,
                        onDismissRequest = onDismissRequest,
                        onTransformActiveChanged = { active ->
                            transformLockedPage = when {
                                // A page that starts zooming or panning takes the lock.
                                active -> page
                                // A page that stops releases the lock only if it owns it, so a
                                // neighbouring page going idle cannot unlock the active one.
                                transformLockedPage == page -> null
                                else -> transformLockedPage
                            }
                        },
                        onTap = {
                            if (transitionProgress.value > 0.001f) {
                                // Taps before the expansion has visibly started are ignored, so
                                // the controls do not toggle while the view is still collapsed.
                                chromeVisible = !chromeVisible
                            }
                        },
                    )
                }
            }

            // Controls and the details sheet appear once the open transition is nearly done.
            if (chromeReady) {
                // Top bar with back, favorite and overflow actions.
                AnimatedVisibility(
                    visible = chromeVisible,
                    enter = fadeIn(tween(FentatroMotion.DurationShort)),
                    exit = fadeOut(tween(FentatroMotion.DurationShort)),
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .navigationBarsPadding(),
                ) {
                    // The top bar shows the display title, while the bottom sheet shows the
                    // caption-based title kept in currentTitle2.
                    GlassTopBar(
                        title = currentTitle,
                        onBack = { onDismissRequest() },
                        startActions = {
                            val favoriteDescription = if (isFavorite) {
                                // The spoken label describes what the button will do, so a
                                // favorite item is offered "unfavorite".
                                stringResource(id = R.string.action_unfavorite)
                            } else {
                                stringResource(id = R.string.action_favorite)
                            }
                            GlassIconButton(
                                onClick = { onFavorite(currentItem) },
                                contentDescription = favoriteDescription,
                                modifier = Modifier,
                            ) {
                                // The icon is decorative; the button already carries the
                                // description.
                                Icon(
                                    imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                    contentDescription = null,
                                    tint = if (isFavorite) FentatroIconTint.Favorite else Color.White,
                                    modifier = Modifier.size(24.dp),
                                )
                            }
                        },
                        actions = {
                            val toggleChromeDescription = if (chromeVisible) {
                                // The label says what a tap will do next, so it reads "hide
                                // controls" while the controls are visible.
                                stringResource(id = R.string.media_viewer_hide_controls)
                            } else {
                                stringResource(id = R.string.media_viewer_show_controls)
                            }
                            GlassIconButton(
                                onClick = {
                                    chromeVisible = !chromeVisible
                                    if (!chromeVisible) {
                                        // Hiding manually clears both locks. Otherwise a stale
                                        // lock would stop auto-hide after the controls are shown
                                        // again.
                                        transformLockedPage = null
                                        detailsInteractionLocked = false
                                    }
                                },
                                contentDescription = toggleChromeDescription,
                                enabled = true,
                                modifier = Modifier,
                            ) {
                                Icon(
                                    imageVector = if (chromeVisible) {
                                        // The crossed-out eye appears while the controls are
                                        // visible, since tapping it hides them.
                                        Icons.Outlined.VisibilityOff
                                    } else {
                                        Icons.Outlined.Visibility
                                    },
                                    contentDescription = null,
                                    tint = Color.White,
                                    modifier = Modifier.size(24.dp),
                                )
                            }
                            MediaOverflowActionsMenu(
                                item = currentItem,
                                onSave = { onSave(currentItem) },
                                onShare = { onShare(currentItem) },
                                onCopyPrompt = { onCopyPrompt(currentItem) },
                                onRepeat = { onRepeat(currentItem) },
                                onShowDescription = { chromeVisible = true },
                                onInteractionLockedChanged = { locked -> detailsInteractionLocked = locked },
                                onOpenChat = { onOpenChat(currentItem) },
                                onReplaceVideo = { prompt -> onReplaceVideo(currentItem, prompt) },
                                onDelete = { onDelete(currentItem) },
                                requestDismiss = onDismissRequest,
                            )
                        },
                    )
                }

                // Bottom sheet with the description.
                MediaViewerBottomDetailsSheet(
                    visible = chromeVisible,
                    item = currentItem,
                    title = currentTitle2,
                    animateOnShow = false,
                    onCopy = {
                        feedback.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onCopyPrompt(currentItem)
                    },
                    onAnimateTitleChange = true,
                    onExpandedChanged = { expanded ->
                        detailsInteractionLocked = expanded
                        if (expanded) chromeVisible = true
                    },
                    onTitleChange = { if (currentTitle2 != it) currentTitle2 = it },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(WindowInsets.ime.asPaddingValues()),
                )
            }
        }
        }
    }
}
