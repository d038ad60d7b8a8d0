/*
 * Draws a full-width card with 26dp rounded corners, a card-coloured background and a faint
 * border, and fills it with one of the app's drawable illustrations, cropped to fit. The caller's
 * aspect ratio is clamped before use, and the card and line colours come from the LocalErmColors
 * theme.
 */
package com.fentatro.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fentatro.app.R
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Maps each illustration to its drawable id; the `when` has no else branch, so a new
 * FentatroIllustration case fails to compile until it is mapped here.
 */
fun fentatroIllustrationResource(illustration: FentatroIllustration): Int {
    return when (illustration) {
        FentatroIllustration.Connections -> R.drawable.fentatro_illustration_connections
        FentatroIllustration.RecoverableError -> R.drawable.fentatro_illustration_error
    }
}

// Non-finite ratios fall back to the default; finite ones are clamped to 1..2.4.
internal fun normalizedBrandedIllustrationAspectRatio(value: Float): Float {
    // For example, 3f becomes 2.4f, 0.5f becomes 1f, 1.5f stays 1.5f, and NaN or infinity becomes
    // 1.72f.
    return value
        .takeIf { it.isFinite() }
        ?.coerceIn(1f, 2.4f)
        ?: 1.72f
}

@Composable
fun BrandedIllustration(
    illustration: FentatroIllustration,
    modifier: Modifier = Modifier,
    aspectRatio: Float = 1.72f,
    contentDescription: String? = null,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(26.dp)

    // Clipping comes before the background and border, so both follow the rounded shape; the
    // border is drawn over the image's edges.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .aspectRatio(normalizedBrandedIllustrationAspectRatio(aspectRatio))
            .clip(shape)
            .background(colors.card, shape)
            .border(1.dp, colors.line.copy(alpha = 0.78f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // matchParentSize plus Crop fills the whole box at any allowed ratio, trimming image
        // overflow at the clipped corners.
        Image(
            painter = painterResource(fentatroIllustrationResource(illustration)),
            contentDescription = contentDescription,
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.Center,
            contentScale = ContentScale.Crop,
        )
    }
}
