/*
 * Shows one gallery image by trying an ordered list of transport candidates built from the raw
 * URL, one at a time. It moves to the next candidate on a load error or timeout and shows a retry
 * panel once none is left. GalleryAsyncImage keeps the candidate index, retry count, load state
 * and last successful painter in Compose state keyed on the URL and the cache flag. The Coil error
 * callback and the timeout effect both pass failures through failOrAdvance, which asks
 * galleryAsyncImageFailureAction what to do. galleryAsyncImageFramePresentation then picks the
 * visible layer and decides whether the error panel appears.
 */
package com.fentatro.app.ui.media

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import com.fentatro.app.ui.chat.chatImageDecodeSize
import com.fentatro.app.ui.chat.chatImageModel
import com.fentatro.app.ui.components.EmbeddedStateContent
import com.fentatro.app.ui.components.EmbeddedStateKind
import com.fentatro.app.ui.components.EmbeddedStatePresentation
import kotlinx.coroutines.delay

/**
 * Once any success is retained, the retained frame is fully shown and the async frame is hidden.
 * The terminal error is then suppressed even when loadState is Error. Without a retained success,
 * the async frame shows and the panel appears only in the Error state.
 */
internal fun galleryAsyncImageFramePresentation(
    loadState: GalleryAsyncImageLoadState,
    hasRetainedSuccess: Boolean
): GalleryAsyncImageFramePresentation = if (hasRetainedSuccess) {
    GalleryAsyncImageFramePresentation(
        asyncFrameAlpha = 0f,
        retainedFrameAlpha = 1f,
        showTerminalError = false
    )
} else {
    GalleryAsyncImageFramePresentation(
        asyncFrameAlpha = 1f,
        retainedFrameAlpha = 0f,
        showTerminalError = loadState == GalleryAsyncImageLoadState.Error
    )
}

/**
 * With 3 candidates, index 0 or 1 gives TryNext and index 2 gives ShowRetry. A negative index or
 * zero candidates also gives ShowRetry.
 */
internal fun galleryAsyncImageFailureAction(
    candidateIndex: Int,
    candidateCount: Int
): GalleryAsyncImageFailureAction =
    if (candidateIndex >= 0 && candidateIndex + 1 < candidateCount) {
        GalleryAsyncImageFailureAction.TryNext
    } else {
        GalleryAsyncImageFailureAction.ShowRetry
    }

@Composable
internal fun GalleryAsyncImage(
    rawUrl: String,
    contentDescription: String?,
    contentScale: ContentScale,
    modifier: Modifier = Modifier,
    bypassCache: Boolean = false,
    alpha: Float = 1f,
    decodeWidthDp: Float? = null,
    decodeHeightDp: Float? = null,
    scale: Scale = Scale.FIT,
    attemptTimeoutMillis: Long = 15_000L,
    onSuccess: (AsyncImagePainter.State.Success) -> Unit = {},
    onCandidateLoaded: (String) -> Unit = {},
    onTerminalError: () -> Unit = {},
    onRetry: () -> Unit = {}
) {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val candidates = remember(rawUrl) { galleryMediaTransportCandidates(rawUrl) }
    // These states are keyed on rawUrl and bypassCache, so changing either resets to the first
    // candidate, clears the retry count and drops the retained painter.
    var candidateIndex by remember(rawUrl, bypassCache) { mutableIntStateOf(0) }
    var retryCount by remember(rawUrl, bypassCache) { mutableIntStateOf(0) }
    // With no candidates, loading starts directly in Error.
    var loadState by remember(rawUrl, bypassCache) {
        mutableStateOf(
            if (candidates.isEmpty()) {
                GalleryAsyncImageLoadState.Error
            } else {
                GalleryAsyncImageLoadState.Loading
            }
        )
    }
    // Last successfully loaded frame, kept visible while another candidate loads.
    var retainedSuccessPainter by remember(rawUrl, bypassCache) {
        mutableStateOf<Painter?>(null)
    }
    // This is a snapshot of the index for this composition. Callbacks compare it with the live
    // candidateIndex so that results from a superseded request are ignored.
    val renderedCandidateIndex = candidateIndex
    val activeCandidate = candidates.getOrNull(renderedCandidateIndex)
    // A decode size is built only when both dimensions are given. Density is part of the key, so a
    // density change recomputes the pixel size.
    val decodeSize = remember(decodeWidthDp, decodeHeightDp, density) {
        if (decodeWidthDp == null || decodeHeightDp == null) {
            null
        } else {
            chatImageDecodeSize(decodeWidthDp, decodeHeightDp, density)
        }
    }

    // Moves to the next transport candidate, or shows the retry state when none is left.
    fun failOrAdvance(renderedIndex: Int) {
        // Failures from an earlier candidate are ignored, as are failures after the state has
        // settled. This stops one attempt from advancing twice, for example when both the timeout
        // and Coil report a failure.
        if (
            renderedIndex != candidateIndex ||
            loadState == GalleryAsyncImageLoadState.Success ||
            loadState == GalleryAsyncImageLoadState.Error
        ) {
            return
        }
        when (
            galleryAsyncImageFailureAction(
                candidateIndex = candidateIndex,
                candidateCount = candidates.size
            )
        ) {
            GalleryAsyncImageFailureAction.TryNext -> {
                // A new index changes activeCandidate, the model and the AsyncImage key, and
                // restarts the timeout effect.
                candidateIndex += 1
                loadState = GalleryAsyncImageLoadState.Loading
            }
            GalleryAsyncImageFailureAction.ShowRetry -> {
                loadState = GalleryAsyncImageLoadState.Error
            }
        }
    }

    // When there is no cache bypass and no decode size, the bare model is passed. Otherwise an
    // ImageRequest is built. Because retryCount is a key, each retry yields a new model even when
    // the other inputs are unchanged.
    val model = remember(context, activeCandidate, bypassCache, decodeSize, scale, retryCount) {
        activeCandidate?.let { candidate ->
            if (!bypassCache && decodeSize == null) {
                chatImageModel(candidate)
            } else {
                ImageRequest.Builder(context)
                    .data(chatImageModel(candidate))
                    .apply {
                        decodeSize?.let { size ->
                            size(width = size.widthPx, height = size.heightPx)
                            precision(Precision.EXACT)
                            scale(scale)
                        }
                        if (bypassCache) {
                            // Disabling both caches forces a fresh fetch for every attempt.
                            memoryCachePolicy(CachePolicy.DISABLED)
                            diskCachePolicy(CachePolicy.DISABLED)
                        }
                    }
                    .build()
            }
        }
    }

    // Treats a candidate that is still loading after the timeout as failed.
    LaunchedEffect(rawUrl, bypassCache, retryCount, renderedCandidateIndex) {
        // With no candidate for the current index, the component goes straight to Error and no
        // timer starts.
        if (activeCandidate == null) {
            loadState = GalleryAsyncImageLoadState.Error
            return@LaunchedEffect
        }
        // Every new candidate or retry restarts in Loading with its own timer, unless it has
        // already reported success.
        if (loadState != GalleryAsyncImageLoadState.Success) {
            loadState = GalleryAsyncImageLoadState.Loading
        }
        // Non-positive timeouts become 1 ms. The default waits 15 000 ms per attempt. Changing any
        // key cancels this coroutine, so a stale timer never fires.
        delay(attemptTimeoutMillis.coerceAtLeast(1L))
        if (loadState == GalleryAsyncImageLoadState.Loading) {
            failOrAdvance(renderedCandidateIndex)
        }
    }

    // The callback fires only when nothing has been shown yet. It runs again on each change of
    // either value, so every new transition into Error without a retained frame calls
    // onTerminalError.
    LaunchedEffect(loadState, retainedSuccessPainter) {
        if (
            loadState == GalleryAsyncImageLoadState.Error &&
            retainedSuccessPainter == null
        ) {
            onTerminalError()
        }
    }

    val presentation = galleryAsyncImageFramePresentation(
        loadState = loadState,
        hasRetainedSuccess = retainedSuccessPainter != null
    )

    // Alpha is clamped to 0..1, and values of 0.999 and above skip the alpha modifier.
    val safeAlpha = alpha.coerceIn(0f, 1f)
    val imageModifier = Modifier
        .fillMaxSize()
        .then(if (safeAlpha < 0.999f) Modifier.alpha(safeAlpha) else Modifier)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The retained painter is drawn first, so it sits beneath the async image in the Box.
        retainedSuccessPainter?.let { retainedPainter ->
            Image(
                painter = retainedPainter,
                contentDescription = null,
                modifier = imageModifier,
                contentScale = contentScale
            )
        }
        model?.let { request ->
            key(rawUrl, retryCount, renderedCandidateIndex) {
                AsyncImage(
                    model = request,
                    contentDescription = contentDescription,
                    modifier = imageModifier.drawWithContent {
                        // Drawing is skipped while a retained frame is shown, but the request
                        // still runs and its onState still fires.
                        if (presentation.asyncFrameAlpha > 0f) {
                            drawContent()
                        }
                    },
                    onState = { state ->
                        when (state) {
                            is AsyncImagePainter.State.Success -> {
                                // A success from a candidate that has already been replaced is
                                // ignored.
                                if (candidateIndex == renderedCandidateIndex) {
                                    // Storing the painter makes it the retained layer.
                                    // onCandidateLoaded receives the candidate that worked.
                                    retainedSuccessPainter = state.painter
                                    loadState = GalleryAsyncImageLoadState.Success
                                    activeCandidate?.let { onCandidateLoaded(it) }
                                    onSuccess(state)
                                }
                            }
                            is AsyncImagePainter.State.Error -> failOrAdvance(renderedCandidateIndex)
                            else -> Unit
                        }
                    },
                    contentScale = contentScale
                )
            }
        }
        // Resetting to index 0 and incrementing retryCount rebuilds the model, re-keys AsyncImage
        // and restarts the timeout effect.
        if (presentation.showTerminalError) {
            EmbeddedStateContent(
                presentation = EmbeddedStatePresentation(
                    kind = EmbeddedStateKind.Error,
                    title = "Изображение не загрузилось"
                ),
                modifier = Modifier.padding(14.dp),
                compact = true,
                retryLabel = "Повторить",
                onRetry = {
                    candidateIndex = 0
                    retryCount += 1
                    loadState = if (candidates.isEmpty()) {
                        // With no candidates, a retry lands directly back in Error.
                        GalleryAsyncImageLoadState.Error
                    } else {
                        GalleryAsyncImageLoadState.Loading
                    }
                    onRetry()
                }
            )
        }
    }
}
