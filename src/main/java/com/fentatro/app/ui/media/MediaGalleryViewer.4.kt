/*
 * Supplies the gallery viewer's per-page content and its open and close transform. A graphicsLayer
 * modifier reads an animation progress and the measured viewport, passes them with the origin
 * bounds to mediaViewerTransform, and applies the resulting scale and translation. pagerPage picks
 * an image or video composable for each pager page. The pages share the focusedPage, chromeVisible
 * and haloColors state. galleryDetails binds a details panel's callbacks to one item, caps caption
 * edits and routes its action button by the item's source and kind.
 */
package com.fentatro.app.ui.media

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.domain.models.MediaSource

private val MediaViewerTransitionShape = RoundedCornerShape(19.dp)

/**
 * The animatable and viewport are read inside the graphicsLayer block, so a change in either
 * re-runs only that layer block and does not force recomposition.
 */
internal fun Modifier.viewerTransitionTransform(
    animatable: Animatable<Float, AnimationVector1D>,
    bounds: MediaViewerOriginBounds,
    viewport: MutableState<IntSize>,
): Modifier = graphicsLayer { applyViewerTransform(animatable, bounds, viewport, this) }

internal fun applyViewerTransform(
    animatable: Animatable<Float, AnimationVector1D>,
    bounds: MediaViewerOriginBounds,
    viewport: MutableState<IntSize>,
    graphicsLayer: GraphicsLayerScope,
) {
    val progress = animatable.value
    val viewportSize = viewport.value
    val transform = mediaViewerTransform(
        origin = bounds,
        viewportWidth = viewportSize.width.toFloat(),
        viewportHeight = viewportSize.height.toFloat(),
        progress = progress,
    )
    // Because scaling pivots on the top-left corner, translationX and translationY place that
    // corner directly, with no extra pivot offset.
    graphicsLayer.transformOrigin = TransformOrigin(0f, 0f)
    graphicsLayer.scaleX = transform.scaleX
    graphicsLayer.scaleY = transform.scaleY
    graphicsLayer.translationX = transform.translationX
    graphicsLayer.translationY = transform.translationY
    // Stay invisible until the viewport has been measured.
    graphicsLayer.alpha = if (viewportSize.width > 1 && viewportSize.height > 1) 1f else 0f
    // The layer is clipped to the rounded shape only while progress is below 0.999. For example,
    // at 0.5 the corners are rounded, and at 1.0 the content is drawn unclipped.
    graphicsLayer.clip = progress < 0.999f
    graphicsLayer.shape = MediaViewerTransitionShape
}

@Composable
internal fun PagerScope.pagerPage(
    list: List<MediaItem>,
    currentPage: Int,
    pagerState: PagerState,
    haloColors: SnapshotStateMap<String, ImageHaloColors>,
    focusedPage: MutableState<Int?>,
    chromeVisible: MutableState<Boolean>,
    page: Int,
) {
    // page must be a valid index into list, or this lookup throws.
    val item = list[page]
    // Video pages keep 176.dp at the bottom instead of 142.dp, so they reserve more space below
    // the media.
    val pageModifier = Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .padding(
            start = 8.dp,
            top = 64.dp,
            end = 8.dp,
            bottom = if (item.kind == MediaKind.Video) 176.dp else 142.dp,
        )
    // Losing focus only clears the focused page if this page held it.
    val onPageFocusChange = remember(page) {
        { focused: Boolean ->
            focusedPage.value =
                if (focused) page else if (focusedPage.value == page) null else focusedPage.value
        }
    }
    when (item.kind) {
        MediaKind.Image -> {
            val selected = page == currentPage
            val offsetFraction = (pagerState.currentPage - page + pagerState.currentPageOffsetFraction)
                .coerceIn(-1f, 1f)
            // The lambda is keyed on currentPage, so the comparison it captured stays current. A
            // tap on any page other than the current one leaves chromeVisible unchanged.
            val toggleChrome = remember(page, currentPage) {
                {
                    if (page == currentPage) {
                        chromeVisible.value = nextGalleryChromeVisibility(chromeVisible.value)
                    }
                }
            }
            // One writer is kept per map. Colors are stored by url, so a repeated url replaces the
            // earlier entry.
            val updateHalo = remember(haloColors) {
                { url: String, colors: ImageHaloColors -> haloColors[url] = colors }
            }
            ZoomableGalleryImage(
                item = item,
                activePage = selected,
                maxScale = MediaViewerMaxZoom,
                onTransformLockChange = onPageFocusChange,
                onClick = toggleChrome,
                onHaloColors = updateHalo,
                modifier = pageModifier,
            )
        }
        MediaKind.Video -> {
            // A video counts as active only when it is the current page and no scroll is in
            // progress, so it is not active mid-swipe. Images need only page == currentPage.
            GalleryVideoPage(
                item = item,
                activePage = page == currentPage && !pagerState.isScrollInProgress,
                onTransformLockChange = onPageFocusChange,
                modifier = pageModifier,
            )
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.galleryDetails(
    item: MediaItem,
    subtitle: String,
    highlighted: Boolean,
    captionState: MutableState<String>,
    onFirstAction: (MediaItem) -> Unit,
    onSecondAction: (MediaItem) -> Unit,
    onUploadedAction: (MediaItem) -> Unit,
    onCaptionSubmit: (MediaItem, String) -> Unit,
    onDefaultAction: (MediaItem) -> Unit,
    detailsExpanded: MutableState<Boolean>,
) {
    GalleryStaticDetails(
        item = item,
        prompt = subtitle,
        isFavorite = highlighted,
        editedPrompt = captionState.value,
        onPromptChange = remember(captionState) {
            { caption: String -> captionState.value = caption.take(1_000) }
        },
        onFavoriteClick = remember(onFirstAction, item) { { onFirstAction(item) } },
        onCloseClick = remember(onSecondAction, item) { { onSecondAction(item) } },
        onActionClick = remember(onUploadedAction, captionState, onCaptionSubmit, onDefaultAction, item) {
            {
                // The branches are checked in order, so an uploaded item always goes to
                // onUploadedAction, even when it is a video.
                when {
                    item.source == MediaSource.Uploaded -> onUploadedAction(item)
                    // The caption is trimmed before it is submitted. If the result is empty or
                    // whitespace, no callback runs.
                    item.kind == MediaKind.Video -> captionState
                        .value
                        .trim()
                        .ifBlank { null }
                        ?.let { onCaptionSubmit(item, it) }
                    else -> onDefaultAction(item)
                }
            }
        },
        onFocusChange = remember {
            { expanded: Boolean -> detailsExpanded.value = expanded }
        },
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
    )
}
