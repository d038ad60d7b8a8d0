/*
 * Lays out the fullscreen gallery dialog as a black, transformable surface. The surface holds a
 * horizontal pager of pages and two fading overlay bars, and a status-bar protection layer is
 * drawn above everything. State comes in from the caller: the animatable and origin bounds drive
 * the opening transform, viewerSize is written here by layout and read back by that transform, and
 * transformLockedPage and controlsVisible are shared with every pager page. Both overlays appear
 * only while controls are visible and the overlay is ready. Their buttons pass the given item to
 * the caller's callbacks.
 */
package com.fentatro.app.ui.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogWindowProvider
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.ImportantActionHaptic
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.performImportantActionHaptic

// Body of the gallery viewer dialog: it sets the dialog background, the swipeable pager of
// media pages, and the top and bottom overlay bars.
@Composable
private fun MediaGalleryViewerContent(
    animatable: Animatable<Float, AnimationVector1D>,
    bounds: MediaViewerOriginBounds?,
    haloColorsByUrl: SnapshotStateMap<String, ImageHaloColors>,
    item: MediaItem,
    viewerSize: MutableState<IntSize>,
    pagerState: PagerState,
    mediaItems: List<MediaItem>,
    reduceMotion: Boolean,
    transformLockedPage: MutableState<Int?>,
    currentIndex: Int,
    controlsVisible: MutableState<Boolean>,
    overlayReady: State<Boolean>,
    onClose: () -> Unit,
    feedback: HapticFeedback,
    onSave: (MediaItem) -> Unit,
    onShare: (MediaItem) -> Unit,
    onDelete: (MediaItem) -> Unit,
    caption: String,
    showDetails: Boolean,
    detailsOpen: MutableState<Boolean>,
    onDetailsOpen: (MediaItem) -> Unit,
    onTransformChange: (Boolean) -> Unit,
    onCaptionEdit: (MediaItem) -> Unit,
    onPageAction: (MediaItem, Int) -> Unit,
    onDismissDetails: (Boolean) -> Unit,
    detailsLocked: MutableState<Boolean>,
) {
    FullscreenMediaSystemBars()
    // The hosting view is read so the SideEffect below can reach its parent; SideEffect runs after
    // every successful composition, so the dim amount is set again each time.
    val view = LocalView.current
    // The dialog window must not dim what lies behind the viewer.
    SideEffect { (view.parent as? DialogWindowProvider)?.window?.setDimAmount(0f) }

    // The outer box only stacks layers, so the status-bar protection added last sits outside the
    // inner box's graphicsLayer and is not scaled or faded with the viewer.
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        // Modifier order matters: onSizeChanged stores the measured size that the graphicsLayer
        // transform reads, and graphicsLayer comes before background so the black fill moves with
        // the content. With null bounds no transform is applied. The halo gets this item's colors
        // by URL (null when none are stored) and reads the animatable lazily through a lambda, so
        // the halo follows the animation without recomposing.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { size ->
                    viewerSize.value = size
                }
                .graphicsLayer { bounds?.let { applyViewerTransform(animatable, it, viewerSize, this) } }
                .background(Color.Black)
                .imageColorHalo(haloColorsByUrl[item.url]) { animatable.value },
        ) {
            // Page keys must stay unique across the list: an item with an id uses it, and one
            // without falls back to its kind and URL joined by a colon. Swiping is allowed or
            // blocked by galleryPagerScrollEnabled, based on the transform-locked page and the
            // item count.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                pageSpacing = 12.dp,
                userScrollEnabled = galleryPagerScrollEnabled(transformLockedPage.value, mediaItems.size),
                key = { index -> mediaItems[index].id ?: "${mediaItems[index].kind}:${mediaItems[index].url}" },
            ) { page ->
                pagerPage(
                    list = mediaItems,
                    currentPage = currentIndex,
                    pagerState = pagerState,
                    haloColors = haloColorsByUrl,
                    focusedPage = transformLockedPage,
                    chromeVisible = controlsVisible,
                    page = page,
                )
            }

            // The top bar fades in with the standard easing and out with the exit easing, over a
            // base of 180 ms that is passed to motionDurationMillis together with reduceMotion.
            AnimatedVisibility(
                visible = controlsVisible.value && overlayReady.value,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth(),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceMotion, 180),
                        easing = FentatroMotion.standardEasing,
                    ),
                    initialAlpha = 0f,
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceMotion, 180),
                        easing = FentatroMotion.exitEasing,
                    ),
                    targetAlpha = 0f,
                ),
            ) {
                // The counter text takes weight 1, so it fills the free space and pushes the
                // action buttons to the right edge, after the close button.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    ViewerCircleButton(Icons.Outlined.Close, "Закрыть", onClick = onClose)
                    // currentIndex is zero-based, so the first of five items reads "1 / 5".
                    Text(
                        text = "${currentIndex + 1} / ${mediaItems.size}",
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 8.dp),
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Save plays the important-action haptic before calling onSave. Share and
                    // delete call their callbacks without haptics.
                    ViewerCircleButton(Icons.Outlined.FileDownload, "Сохранить", onClick = {
                        feedback.performImportantActionHaptic(ImportantActionHaptic.Save)
                        onSave(item)
                    })
                    ViewerCircleButton(Icons.Outlined.Share, "Поделиться", onClick = { onShare(item) })
                    // The delete button gets its own tint and click handler as positional
                    // arguments.
                    ViewerCircleButton(Icons.Outlined.DeleteOutline, "Удалить", Color(0xFFFF7770), { onDelete(item) })
                }
            }

            // The bottom bar uses the same visibility rule and timing as the top bar. The offset
            // lifts it 92 dp above the bottom edge, and the navigation-bar inset is added on top
            // of that lift.
            AnimatedVisibility(
                visible = controlsVisible.value && overlayReady.value,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = -92.dp)
                    .navigationBarsPadding()
                    .fillMaxWidth(),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceMotion, 180),
                        easing = FentatroMotion.standardEasing,
                    ),
                    initialAlpha = 0f,
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = motionDurationMillis(reduceMotion, 180),
                        easing = FentatroMotion.exitEasing,
                    ),
                    targetAlpha = 0f,
                ),
            ) {
                // The details bar gets the item, caption and shared details state, and it reports
                // transform changes, caption edits, page actions and dismissals back through the
                // caller's callbacks.
                ViewerDetailsBar(
                    item = item,
                    caption = caption,
                    showDetails = showDetails,
                    detailsOpen = detailsOpen,
                    onDetailsOpen = onDetailsOpen,
                    onTransformChange = onTransformChange,
                    onCaptionEdit = onCaptionEdit,
                    onPageAction = onPageAction,
                    onDismissDetails = onDismissDetails,
                    detailsLocked = detailsLocked,
                )
            }
        }
        // Declared after the inner box, so it draws on top of the pager and the overlays, pinned
        // to the top edge.
        FullscreenMediaStatusBarProtection(modifier = Modifier.align(Alignment.TopCenter))
    }
}
