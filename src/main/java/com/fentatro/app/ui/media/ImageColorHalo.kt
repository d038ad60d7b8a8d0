/*
 * Derives two accent colors from an image and paints them as soft radial glows behind a
 * composable. A Drawable is scaled to a 48x48 bitmap, and its pixels go into buckets by quantized
 * color. The best-scoring bucket becomes the primary color, and the first bucket far enough from
 * it becomes the secondary. The modifier builds the two gradient brushes once per size and color
 * pair, then reads alpha again at each draw.
 */
package com.fentatro.app.ui.media

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.core.graphics.drawable.toBitmap
import kotlin.math.abs

// Picks a dominant and a contrasting accent color from ARGB pixels.
fun imageHaloColorsFromArgb(pixels: IntArray): ImageHaloColors? {
    if (pixels.isEmpty()) return null
    val buckets = HashMap<Int, QuantizedColorBucket>()
    for (pixel in pixels) {
        val alpha = (pixel ushr 24) and 0xff
        // Pixels with alpha below 160 count as mostly transparent and are ignored.
        if (alpha < 160) continue
        val red = (pixel ushr 16) and 0xff
        val green = (pixel ushr 8) and 0xff
        val blue = pixel and 0xff
        val maxChannel = maxOf(red, maxOf(green, blue))
        val minChannel = minOf(red, minOf(green, blue))
        // BT.709 luma weights, scaled to 0..1.
        val luminance = (red * 0.2126f + green * 0.7152f + blue * 0.0722f) / 255f
        // Skip near-black and near-white pixels unless they carry some color.
        if ((luminance < 0.035f || luminance > 0.965f) && maxChannel - minChannel < 20) continue

        // Quantize to 4 bits per channel.
        val key = ((red shr 4) shl 8) or ((green shr 4) shl 4) or (blue shr 4)
        // This gives 4096 possible keys; for example (200,100,30) becomes 12,6,1, which is key
        // 0xC61. Each bucket keeps channel sums, so its color is the mean of its pixels and not
        // the grid corner.
        val bucket = buckets.getOrPut(key) { QuantizedColorBucket() }
        bucket.count = bucket.count + 1
        bucket.red = bucket.red + red
        bucket.green = bucket.green + green
        bucket.blue = bucket.blue + blue
    }

    // The score rewards pixel count and saturation, with a mild pull toward mid luminance. A vivid
    // bucket of 10 pixels (saturation 0.5, luminance 0.5) scores 11.25, while a grey bucket of 15
    // pixels (saturation 0, luminance 0.9) scores only about 7.1.
    val candidates = buckets.values.mapNotNull { bucket ->
        if (bucket.count <= 0) return@mapNotNull null
        val red = (bucket.red / bucket.count).toInt()
        val green = (bucket.green / bucket.count).toInt()
        val blue = (bucket.blue / bucket.count).toInt()
        // The floor of 1 prevents dividing by zero when the mean color is black.
        val maxChannel = maxOf(red, maxOf(green, blue)).coerceAtLeast(1)
        val minChannel = minOf(red, minOf(green, blue))
        val saturation = (maxChannel - minChannel).toFloat() / maxChannel
        val luminance = (red * 0.2126f + green * 0.7152f + blue * 0.0722f) / 255f
        val lumaBalance = 1f - abs(luminance - 0.5f) * 0.35f
        Candidate(
            color = Color(red, green, blue),
            score = bucket.count * (0.55f + saturation * 1.15f) * lumaBalance,
            red = red,
            green = green,
            blue = blue,
        )
    }.sortedByDescending { it.score }

    // This is null when every pixel was filtered out.
    val primary = candidates.firstOrNull() ?: return null
    // The secondary is the best bucket whose RGB Manhattan distance from the primary is at least
    // 92. The primary never qualifies, since its distance to itself is 0. Otherwise the secondary
    // falls back to the runner-up, then to the primary itself.
    val secondary = candidates.firstOrNull { candidate ->
        val distance = abs(candidate.red - primary.red) +
            abs(candidate.green - primary.green) +
            abs(candidate.blue - primary.blue)
        distance >= 92
    } ?: candidates.getOrNull(1) ?: primary

    return ImageHaloColors(primary = primary.color, secondary = secondary.color)
}

/**
 * Any failure while converting or reading the pixels yields null instead of throwing.
 */
fun Drawable.imageHaloColorsOrNull(): ImageHaloColors? = runCatching {
    val bitmap = toBitmap(width = 48, height = 48, config = Bitmap.Config.ARGB_8888)
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    imageHaloColorsFromArgb(pixels)
}.getOrNull()

@Composable
fun Modifier.imageColorHalo(
    colors: ImageHaloColors?,
    alpha: () -> Float = { 1f },
): Modifier {
    val onBuildDrawCache = remember<CacheDrawScope.() -> DrawResult>(colors, alpha) {
        {
            // For a 200x100 area the radius is 184, and the secondary glow uses about 151.
            val radius = maxOf(size.width, size.height) * 0.92f
            val primary = if (colors != null) {
                Brush.radialGradient(
                    colors = listOf(colors.primary.copy(alpha = 0.27f), Color.Transparent),
                    center = Offset(size.width * 0.18f, size.height * 0.30f),
                    radius = radius,
                )
            } else {
                null
            }
            val secondary = if (colors != null) {
                Brush.radialGradient(
                    colors = listOf(colors.secondary.copy(alpha = 0.19f), Color.Transparent),
                    center = Offset(size.width * 0.84f, size.height * 0.72f),
                    radius = radius * 0.82f,
                )
            } else {
                null
            }

            onDrawBehind {
                // Alpha is read at draw time, so changing it repaints without rebuilding the
                // brushes; a non-finite value draws nothing.
                val safeAlpha = alpha().takeIf { it.isFinite() }
                    ?.coerceIn(0f, 1f)
                    ?: 0f
                primary?.let { drawRect(it, alpha = safeAlpha) }
                secondary?.let { drawRect(it, alpha = safeAlpha) }
            }
        }
    }

    return drawWithCache(onBuildDrawCache)
}

/**
 * The channels are kept as ints so the distance check can compare them.
 */
private data class Candidate(
    val color: Color,
    val score: Float,
    val red: Int,
    val green: Int,
    val blue: Int,
)
