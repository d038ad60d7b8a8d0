/*
 * Builds Coil image requests for chat cards, sized so decoding never exceeds a fixed edge length,
 * and reads aspect ratios from loaded images. A composable turns the card's dp bounds into a
 * capped pixel size and the source string into a model (inline bytes or the string itself), then
 * memoizes an exact-precision request. The request is rebuilt only when one of its remember keys
 * changes. Cache use can be switched off per request, and a separate helper empties the shared
 * loader's caches.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import coil.Coil
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import kotlin.math.roundToInt

/**
 * Longest edge, in pixels, that any chat card image is decoded to.
 */
private const val CHAT_CARD_MAX_DECODE_EDGE_PX = 1440

/**
 * Tries bitmap, painter, then drawable dimensions in order and returns the first usable
 * width/height ratio, or null if none is usable.
 */
internal fun resolvedChatImageAspectRatio(
    bitmapWidth: Int,
    bitmapHeight: Int,
    painterWidth: Float,
    painterHeight: Float,
    drawableWidth: Int,
    drawableHeight: Int,
): Float? = listOf(
    bitmapWidth.toFloat() to bitmapHeight.toFloat(),
    painterWidth to painterHeight,
    drawableWidth.toFloat() to drawableHeight.toFloat(),
).firstNotNullOfOrNull { (width, height) ->
    (width / height).takeIf {
        // Zero or NaN dimensions are skipped: 0/0 is NaN and fails the finiteness check. For
        // example, bitmap 1200x800 gives 1.5.
        width.isFinite() && height.isFinite() && width > 0f && height > 0f && it.isFinite()
    }
}

/**
 * Absent bitmaps report 0x0, so they are skipped and the painter or drawable sizes are used
 * instead.
 */
internal fun AsyncImagePainter.State.Success.chatImageAspectRatioOrNull(): Float? {
    val drawable = result.drawable
    val bitmap = (drawable as? BitmapDrawable)?.bitmap
    return resolvedChatImageAspectRatio(
        bitmapWidth = bitmap?.width ?: 0,
        bitmapHeight = bitmap?.height ?: 0,
        painterWidth = painter.intrinsicSize.width,
        painterHeight = painter.intrinsicSize.height,
        drawableWidth = drawable.intrinsicWidth,
        drawableHeight = drawable.intrinsicHeight,
    )
}

/**
 * Converts dp bounds to pixels, then scales both edges down together so the longer edge is at most
 * the cap, keeping the aspect ratio.
 */
internal fun chatImageDecodeSize(
    maxWidthDp: Float,
    maxHeightDp: Float,
    density: Float,
): ChatImageDecodeSize {
    // Non-finite or non-positive inputs fall back to 1.
    val densityPx = (density.takeIf { it.isFinite() && it > 0f } ?: 1f).toDouble()
    val requestedWidth = (maxWidthDp.takeIf { it.isFinite() && it > 0f } ?: 1f).toDouble() * densityPx
    val requestedHeight = (maxHeightDp.takeIf { it.isFinite() && it > 0f } ?: 1f).toDouble() * densityPx
    // With bounds of 400x600 dp at density 3, the request is 1200x1800 px, so the scale is
    // 1440/1800 = 0.8. At 360x480 dp it is 1080x1440 px and the scale stays 1.
    val scale = minOf(
        1.0,
        CHAT_CARD_MAX_DECODE_EDGE_PX / maxOf(requestedWidth, requestedHeight),
    )
    // Rounding could yield 0 or overshoot slightly, so each edge is clamped to between 1 and the
    // cap.
    return ChatImageDecodeSize(
        widthPx = (requestedWidth * scale).roundToInt()
            .coerceIn(1, CHAT_CARD_MAX_DECODE_EDGE_PX),
        heightPx = (requestedHeight * scale).roundToInt()
            .coerceIn(1, CHAT_CARD_MAX_DECODE_EDGE_PX),
    )
}

@Composable
internal fun rememberChatCardImageRequest(
    source: String,
    maxWidthDp: Float,
    maxHeightDp: Float,
    scale: Scale,
    disableCache: Boolean = false,
    cacheKey: Any? = null,
): ImageRequest {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    // Recomputed only when the bounds or the screen density change.
    val decodeSize = remember(maxWidthDp, maxHeightDp, density) {
        chatImageDecodeSize(
            maxWidthDp = maxWidthDp,
            maxHeightDp = maxHeightDp,
            density = density,
        )
    }
    // Keyed on the source so an inline image is base64-decoded once per source string, not on
    // every recomposition.
    val model = remember(source) { chatImageModel(source) }
    // cacheKey is used only as a key here; changing it produces a new request object without
    // affecting the request's contents.
    return remember(
        context,
        model,
        decodeSize,
        scale,
        disableCache,
        cacheKey,
    ) {
        ImageRequest.Builder(context)
            .data(model)
            .size(decodeSize.widthPx, decodeSize.heightPx)
            .precision(Precision.EXACT)
            .scale(scale)
            .apply {
                // Disables both memory and disk caching for this request only.
                if (disableCache) {
                    memoryCachePolicy(CachePolicy.DISABLED)
                    diskCachePolicy(CachePolicy.DISABLED)
                }
            }
            .build()
    }
}

/**
 * Clears the caches of the app-wide Coil image loader; either cache may be null if it is not
 * configured.
 */
internal fun clearPrivateChatImageCaches(context: Context) {
    val imageLoader = Coil.imageLoader(context)
    imageLoader.memoryCache?.clear()
    imageLoader.diskCache?.clear()
}
