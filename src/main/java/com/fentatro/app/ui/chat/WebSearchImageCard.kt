/*
 * Renders chat cards for reference images and picks which URL to load. The public composables wrap
 * their input into a WebSearchImage and pass it to ReferenceImageCard. ReferenceImageCard builds
 * an ordered list of candidate URLs: the original image first, then smaller Wikimedia thumbnails.
 * After each failed load it moves to the next candidate, waiting a little longer each time. A
 * successful load fades in over a placeholder, and when every candidate has failed the card shows
 * an error with a manual retry. Pure helper functions compute the clamped display ratio, the
 * attribution line and the candidate lists.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.size.Scale
import com.fentatro.app.data.auth.resolveServerMediaUrl
import com.fentatro.app.data.web.WebSearchImage
import com.fentatro.app.data.web.isAllowedCommonsPageUrl
import com.fentatro.app.data.web.isAllowedWikimediaImageUrl
import com.fentatro.app.ui.components.EmbeddedStateContent
import com.fentatro.app.ui.components.EmbeddedStateKind
import com.fentatro.app.ui.components.EmbeddedStatePresentation
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlinx.coroutines.delay
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Placeholder card shown while a web-search image is still being picked.
 */
@Composable
fun WebSearchImageLoadingCard(modifier: Modifier = Modifier) {
    // Shows only the fixed 16:9 loading placeholder and makes no image request.
    WebSearchImagePlaceholder(
        message = "Подбираю изображение",
        modifier = modifier,
    )
}

/**
 * Fills the remaining fields with empty strings, NaN and null, so the card has no known aspect
 * ratio and measures it from the decoded image.
 */
@Composable
fun LegacyWebSearchImageCard(
    imageUrl: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    WebSearchImageCard(
        image = WebSearchImage(
            imageUrl,
            "",
            contentDescription,
            "",
            Float.NaN,
            null,
        ),
        modifier = modifier,
    )
}

/**
 * Uses the Wikimedia-only candidate list, so a URL that fails isAllowedWikimediaImageUrl yields no
 * sources and the card starts directly in the final error state.
 */
@Composable
fun WebSearchImageCard(
    image: WebSearchImage,
    modifier: Modifier = Modifier,
) {
    ReferenceImageCard(image = image, serverMarkdownSources = false, modifier = modifier)
}

@Composable
fun ServerMarkdownImageCard(
    hero: ServerMarkdownHeroImage,
    modifier: Modifier = Modifier,
) {
    // Resolved once per hero URL. Only the first candidate becomes the card's imageUrl, and
    // ReferenceImageCard rebuilds the full candidate list from it.
    val resolvedImageUrl = remember(hero.imageUrl) {
        serverMarkdownImageAutomaticLoadSources(hero.imageUrl).firstOrNull()
    }
    // If the URL cannot be resolved, nothing is emitted at all: no placeholder and no error card.
    val imageUrl = resolvedImageUrl ?: return
    ReferenceImageCard(
        image = WebSearchImage(imageUrl, "", hero.contentDescription, "", Float.NaN, null),
        serverMarkdownSources = true,
        modifier = modifier,
    )
}

@Composable
private fun ReferenceImageCard(
    image: WebSearchImage,
    serverMarkdownSources: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val uriHandler = LocalUriHandler.current
    val shape = RoundedCornerShape(18.dp)
    // Based only on the caller's ratio, not on resolvedAspectRatio, so it stays false after
    // measuring. That keeps Fit scaling and the square 420 request bounds.
    val hasAspectRatio = image.aspectRatio.isFinite() && image.aspectRatio > 0f
    // Reset whenever the URL or the given ratio changes. It is overwritten with the decoded
    // image's ratio when none was supplied.
    var resolvedAspectRatio by remember(image.imageUrl, image.aspectRatio) {
        mutableFloatStateOf(image.aspectRatio)
    }
    val aspectRatio = webImageDisplayAspectRatio(resolvedAspectRatio)
    val isPortrait = aspectRatio < 1f
    val imageWidth = if (isPortrait) 300.dp else 420.dp
    val attribution = webImageAttributionLabel(image)
    // Only an allowed Commons page makes the attribution line clickable.
    val sourcePageUrl = image.sourcePageUrl.takeIf(::isAllowedCommonsPageUrl)
    val automaticSources = remember(image.imageUrl, serverMarkdownSources) {
        if (serverMarkdownSources) {
            serverMarkdownImageAutomaticLoadSources(image.imageUrl)
        } else {
            webImageAutomaticLoadSources(image.imageUrl)
        }
    }
    // sourceIndex, retryAttempt and loadState are all keyed on imageUrl, so a new image restarts
    // from its first candidate.
    var sourceIndex by remember(image.imageUrl) { mutableIntStateOf(0) }
    var retryAttempt by remember(image.imageUrl) { mutableIntStateOf(0) }
    // An empty candidate list starts in Error, and its lastIndex of -1 makes the failure final
    // right away, with no retry button.
    var loadState by remember(image.imageUrl) {
        mutableStateOf(
            if (automaticSources.isEmpty()) WebImageLoadState.Error else WebImageLoadState.Loading,
        )
    }
    val activeImageUrl = automaticSources.getOrNull(sourceIndex)
    // Example with three candidates (lastIndex 2): failures at index 0 and 1 advance to the next
    // candidate, while a failure at index 2 is final.
    val canTryAnotherSource = sourceIndex < automaticSources.lastIndex
    val allSourcesFailed = loadState == WebImageLoadState.Error && !canTryAnotherSource

    // After a failed load, move on to the next fallback source with a growing delay.
    LaunchedEffect(loadState, sourceIndex, automaticSources) {
        if (loadState == WebImageLoadState.Error && canTryAnotherSource) {
            // Waits 450 ms before the second candidate and 900 ms before the third. Because
            // loadState is a key, any state change during the wait cancels the pending advance.
            delay(WEB_IMAGE_RETRY_DELAY_MILLIS * (sourceIndex + 1))
            sourceIndex += 1
            loadState = WebImageLoadState.Loading
        }
    }
    // The placeholder stays visible until alpha reaches 1, so the image fades in over it.
    val imageAlpha by animateFloatAsState(
        targetValue = if (loadState == WebImageLoadState.Success) 1f else 0f,
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 180),
            easing = FentatroMotion.standardEasing,
        ),
        label = "web-search-image-alpha",
    )

    Column(
        modifier = modifier
            .widthIn(max = imageWidth)
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (allSourcesFailed) Modifier.height(112.dp) else Modifier.aspectRatio(aspectRatio))
                .clip(shape)
                .background(colors.surface1, shape)
                .border(1.dp, colors.lineHi, shape),
            contentAlignment = Alignment.Center,
        ) {
            if (loadState != WebImageLoadState.Success || imageAlpha < 1f) {
                WebSearchImagePlaceholderContent(
                    presentation = when {
                        // The all-failed case is checked first. An error that still has another
                        // candidate left shows a loading-kind message instead.
                        allSourcesFailed -> EmbeddedStatePresentation(
                            EmbeddedStateKind.Error,
                            "Изображение не загрузилось",
                        )
                        loadState == WebImageLoadState.Error -> EmbeddedStatePresentation(
                            EmbeddedStateKind.Loading,
                            "Пробую другой размер",
                        )
                        else -> EmbeddedStatePresentation(
                            EmbeddedStateKind.Loading,
                            "Загружаю изображение",
                        )
                    },
                    onRetry = if (allSourcesFailed && automaticSources.isNotEmpty()) {
                        {
                            // Restarts from the first candidate. Bumping retryAttempt changes the
                            // key below, so AsyncImage is recreated even when sourceIndex was
                            // already 0.
                            sourceIndex = 0
                            retryAttempt += 1
                            loadState = WebImageLoadState.Loading
                        }
                    } else {
                        null
                    },
                )
            }
            activeImageUrl?.let { imageUrl ->
                val displayWidth = if (!hasAspectRatio || !isPortrait) 420f else 300f
                val displayHeight = if (!hasAspectRatio || isPortrait) 420f else 315f
                // Reload automatic fallback candidates when their source index changes.
                val request = rememberChatCardImageRequest(
                    source = imageUrl,
                    maxWidthDp = displayWidth,
                    maxHeightDp = displayHeight,
                    scale = if (hasAspectRatio) Scale.FILL else Scale.FIT,
                    cacheKey = sourceIndex,
                )
                // Keying on both values gives each candidate and each manual retry a fresh
                // AsyncImage with its own load state.
                key(sourceIndex, retryAttempt) {
                    AsyncImage(
                        model = request,
                        contentDescription = image.contentDescription.takeIf {
                            // The description is null until the image has loaded, so the
                            // placeholder states carry no image description.
                            loadState == WebImageLoadState.Success
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = imageAlpha },
                        contentScale = if (hasAspectRatio) ContentScale.Crop else ContentScale.Fit,
                        onState = { state ->
                            loadState = when (state) {
                                is AsyncImagePainter.State.Success -> {
                                    // The ratio is measured only when the caller supplied none.
                                    // The result reshapes the box through
                                    // webImageDisplayAspectRatio.
                                    if (!hasAspectRatio) {
                                        state.chatImageAspectRatioOrNull()?.let { resolvedAspectRatio = it }
                                    }
                                    WebImageLoadState.Success
                                }
                                is AsyncImagePainter.State.Error -> WebImageLoadState.Error
                                else -> WebImageLoadState.Loading
                            }
                        },
                    )
                }
            }
        }
        if (attribution != null) {
            Text(
                text = attribution,
                modifier = Modifier
                    .then(
                        if (sourcePageUrl == null) {
                            Modifier
                        } else {
                            Modifier.clickable {
                                // Any failure to open the page is swallowed, and the tap then does
                                // nothing.
                                runCatching { uriHandler.openUri(sourcePageUrl) }
                            }
                        },
                    )
                    .padding(start = 2.dp, top = 6.dp, end = 2.dp),
                color = colors.inkMute,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/**
 * Coerces the rendered reference-image box to a safe aspect-ratio range.
 *
 * When the ratio is invalid (zero, negative, NaN or infinite) we fall back
 * to a 16:9 card. Portrait ratios are clamped into 0.72-0.92 and wide or
 * square ones into 1-16:9, so ultra-tall or ultra-wide photos still render
 * without the layout exploding off-screen.
 */
internal fun webImageDisplayAspectRatio(rawAspectRatio: Float): Float {
    // Examples: NaN becomes about 1.778, 0.5 becomes 0.72, 0.8 is kept, 2.4 becomes about 1.778
    // and 1.2 is kept.
    val safeRatio = rawAspectRatio
        .takeIf { it.isFinite() && it > 0f }
        ?: (16f / 9f)
    return if (safeRatio < 1f) {
        safeRatio.coerceIn(0.72f, 0.92f)
    } else {
        safeRatio.coerceIn(1f, 16f / 9f)
    }
}

internal fun webImageAttributionLabel(image: WebSearchImage): String? {
    // A null or blank attribution hides the line. The license is inserted exactly as stored.
    val attribution = image.attribution?.trim()?.takeIf(String::isNotBlank) ?: return null
    return "Фото: $attribution · ${image.license}"
}

internal fun serverMarkdownImageAutomaticLoadSources(
    rawUrl: String,
    apiBaseUrl: String = "https://app.example/",
): List<String> {
    // A URL the resolver rejects produces no candidates.
    val resolved = resolveServerMediaUrl(
        rawUrl,
        apiBaseUrl,
        true,
        false,
        true,
    ) ?: return emptyList()
    val wikimediaFallbacks = webImageAutomaticLoadSources(resolved)
    // Resolved Wikimedia URLs gain thumbnail fallbacks. Any other resolved URL fails the Wikimedia
    // check and becomes the only candidate.
    return wikimediaFallbacks.ifEmpty { listOf(resolved) }
}

internal fun webImageAutomaticLoadSources(rawUrl: String): List<String> {
    // The trimmed URL must pass the Wikimedia allowlist, otherwise the result is empty.
    val imageUrl = rawUrl.trim().takeIf(::isAllowedWikimediaImageUrl) ?: return emptyList()
    // The original comes first, followed by the 960 and 640 thumbnails. For a source named
    // "800px-Name.jpg", the 960 variant is skipped and the result is [800px, 640px].
    return buildList {
        add(imageUrl)
        WEB_IMAGE_FALLBACK_WIDTHS.forEach { width ->
            wikimediaThumbnailAtWidth(imageUrl, width)?.let(::add)
        }
    }.distinct()
}

private fun wikimediaThumbnailAtWidth(rawUrl: String, width: Int): String? {
    val parsed = rawUrl.toHttpUrlOrNull() ?: return null
    // Only URLs with a "thumb" path segment can be resized, so original-file URLs yield no
    // fallbacks.
    if ("thumb" !in parsed.pathSegments) return null
    val filenameSegmentIndex = parsed.pathSegments.lastIndex
    val filenameSegment = parsed.pathSegments.getOrNull(filenameSegmentIndex) ?: return null
    // The last segment must start with a width of 3–4 digits followed by "px-". Group 2 keeps the
    // rest of the filename unchanged.
    val match = WIKIMEDIA_THUMBNAIL_SEGMENT.matchEntire(filenameSegment) ?: return null
    val sourceWidth = match.groupValues[1].toIntOrNull() ?: return null
    // Never requests a width equal to or larger than the current one.
    if (sourceWidth <= width) return null
    val nextUrl = parsed.newBuilder()
        .setPathSegment(filenameSegmentIndex, "${width}px-${match.groupValues[2]}")
        .build()
        .toString()
    // The rebuilt URL is checked against the allowlist again.
    return nextUrl.takeIf(::isAllowedWikimediaImageUrl)
}

private const val WEB_IMAGE_RETRY_DELAY_MILLIS = 450L
/**
 * Ordered from largest to smallest, which sets the order in which candidates are tried.
 */
private val WEB_IMAGE_FALLBACK_WIDTHS = listOf(960, 640)
private val WIKIMEDIA_THUMBNAIL_SEGMENT = Regex("""^(\d{3,4})px-(.+)$""")

@Composable
private fun WebSearchImagePlaceholder(
    message: String,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // Uses the same rounded shape and 420dp cap as the card, at a fixed 16:9 ratio.
    Box(
        modifier = modifier
            .widthIn(max = 420.dp)
            .fillMaxWidth()
            .padding(top = 4.dp, bottom = 8.dp)
            .aspectRatio(16f / 9f)
            .clip(shape)
            .background(colors.surface1, shape)
            .border(1.dp, colors.lineHi, shape),
        contentAlignment = Alignment.Center,
    ) {
        WebSearchImagePlaceholderContent(EmbeddedStatePresentation(EmbeddedStateKind.Loading, message))
    }
}

@Composable
private fun WebSearchImagePlaceholderContent(
    presentation: EmbeddedStatePresentation,
    onRetry: (() -> Unit)? = null,
) {
    EmbeddedStateContent(
        presentation = presentation,
        retryLabel = onRetry?.let { "Повторить" },
        onRetry = onRetry,
    )
}
