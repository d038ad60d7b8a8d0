/*
 * Renders a small centered status block for a loading or error state, stacked in a Column: a
 * glyph, a title, an optional message and an optional retry button. Caller colors left as
 * Color.Unspecified fall back to theme values from LocalErmColors. The reduce-animations flag from
 * LocalReduceAnimations does two things: it sets the glyph crossfade duration through
 * motionDurationMillis, and it swaps the spinner for a static hourglass. Semantics merge the whole
 * block into one polite live region whose state description follows the kind. The compact flag
 * shrinks icon size, spacing, font sizes and line limits throughout.
 */
package com.fentatro.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

/**
 * The when covers every kind with no else branch, so adding an enum value fails to compile until
 * it gets a status string here; the result becomes the block's stateDescription.
 */
internal fun embeddedStateAccessibilityStatus(kind: EmbeddedStateKind): String = when (kind) {
    EmbeddedStateKind.Loading -> "Загрузка"
    EmbeddedStateKind.Error -> "Ошибка"
}

/**
 * Returns the trimmed label only when there is an action and the label is not blank. For example,
 * "  Retry " with hasAction true gives "Retry", while "   " or hasAction false gives null, which
 * hides the button.
 */
internal fun embeddedStateActionLabel(
    label: String?,
    hasAction: Boolean,
): String? = label?.trim()?.takeIf { hasAction && it.isNotEmpty() }

@Composable
internal fun EmbeddedStateContent(
    presentation: EmbeddedStatePresentation,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    retryLabel: String? = null,
    onRetry: (() -> Unit)? = null,
    titleColor: Color = Color.Unspecified,
    messageColor: Color = Color.Unspecified,
    accentColor: Color = Color.Unspecified,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // A caller-supplied color wins; Color.Unspecified (the default) falls back to the theme color
    // through takeOrElse.
    val resolvedTitleColor = titleColor.takeOrElse { colors.inkSoft }
    val resolvedMessageColor = messageColor.takeOrElse { colors.inkMute }
    val resolvedAccentColor = accentColor.takeOrElse { colors.accentForeground }
    val kind = presentation.kind
    // The error glyph always uses the theme red and ignores accentColor; only the loading glyph
    // follows the resolved accent.
    val iconColor = when (kind) {
        EmbeddedStateKind.Loading -> resolvedAccentColor
        EmbeddedStateKind.Error -> colors.red
    }
    // Blank or whitespace-only messages become null, so no empty text row is laid out below the
    // title.
    val message = presentation.message?.trim()?.takeIf { it.isNotEmpty() }
    val actualActionLabel = embeddedStateActionLabel(retryLabel, onRetry != null)
    val motionDuration = motionDurationMillis(reduceAnimations, 180)
    // Remembered keyed on presentation, so a new semantics lambda is built only when presentation
    // changes; the polite live region lets screen readers announce state changes without
    // interrupting current speech.
    val semanticsBlock = remember<(SemanticsPropertyReceiver.() -> Unit)>(presentation) {
        {
            liveRegion = LiveRegionMode.Polite
            stateDescription = embeddedStateAccessibilityStatus(presentation.kind)
        }
    }
    // mergeDescendants makes the icon, texts and button one accessibility node, which is why the
    // icons pass a null contentDescription and the status comes from stateDescription.
    Column(
        modifier = modifier.semantics(mergeDescendants = true, properties = semanticsBlock),
        verticalArrangement = Arrangement.spacedBy(if (compact) 3.dp else 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the glyph crossfades when the kind switches between loading and error; the title
        // and message change without animation.
        Crossfade(
            targetState = kind,
            animationSpec = tween(durationMillis = motionDuration, easing = FentatroMotion.standardEasing),
            label = "embedded-state-glyph",
        ) { state ->
            when (state) {
                EmbeddedStateKind.Loading -> {
                    // With reduced animations the indeterminate spinner is replaced by a static
                    // hourglass of the same size and tint.
                    if (shouldAnimateEmbeddedStateLoading(reduceAnimations)) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(if (compact) 20.dp else 24.dp),
                            color = iconColor,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Outlined.HourglassEmpty,
                            contentDescription = null,
                            modifier = Modifier.size(if (compact) 20.dp else 24.dp),
                            tint = iconColor,
                        )
                    }
                }

                EmbeddedStateKind.Error -> Icon(
                    imageVector = Icons.Outlined.ErrorOutline,
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 20.dp else 24.dp),
                    tint = iconColor,
                )
            }
        }
        // The title is always shown; compact mode caps it at one line, otherwise two, with an
        // ellipsis on overflow.
        Text(
            text = presentation.title,
            color = resolvedTitleColor,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = if (compact) 15.sp else 18.sp,
            maxLines = if (compact) 1 else 2,
            overflow = TextOverflow.Ellipsis,
        )
        if (message != null) {
            Text(
                text = message,
                color = resolvedMessageColor,
                fontSize = if (compact) 11.sp else 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = if (compact) 14.sp else 16.sp,
                maxLines = if (compact) 1 else 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The label check already implies onRetry is non-null, but the explicit check lets the
        // compiler smart-cast it for onClick.
        if (actualActionLabel != null && onRetry != null) {
            // The 48dp minimum height keeps the touch target usable even though the label text is
            // only 12sp.
            TextButton(
                onClick = onRetry,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    text = actualActionLabel,
                    color = resolvedAccentColor,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Compares against the Color.Unspecified sentinel; any specified color, including a fully
 * transparent one, is kept as given.
 */
private inline fun Color.takeOrElse(fallback: () -> Color): Color = if (this != Color.Unspecified) this else fallback()

/**
 * The loading spinner animates only when reduced motion is off.
 */
internal fun shouldAnimateEmbeddedStateLoading(reduceAnimations: Boolean): Boolean = !reduceAnimations
