/*
 * Turns the outcome of a user action into a status card: failure messages are sorted into Error or
 * Offline by substring matching against OfflineMarkers, and ActionStateCard draws any
 * ActionStatePresentation with a color, glyph and text chosen by its kind. Color, glyph and text
 * animate on change using one duration taken from the reduce-animations setting. When that setting
 * is on, the loading sheen is turned off and the spinner becomes a static hourglass. Screen
 * readers hear each state change through a polite live region whose description comes from
 * actionStateAccessibilityStatus.
 */
package com.fentatro.app.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.theme.AmbientSheenRole
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.ambientSheen
import com.fentatro.app.ui.theme.motionDurationMillis
import com.fentatro.app.ui.theme.softNeumorphicSurface

/**
 * The message is kept as given, and only kind and title depend on it. For example, "Connection
 * refused" contains "connection", so the result is Offline with offlineTitle. "Invalid code"
 * matches no marker, so it becomes Error with errorTitle.
 */
fun failedActionState(
    message: String,
    errorTitle: String = "Не получилось",
    offlineTitle: String = "Нет связи"
): ActionStatePresentation {
    val kind = if (isOfflineActionFailure(message)) {
        ActionStateKind.Offline
    } else {
        ActionStateKind.Error
    }
    return ActionStatePresentation(
        kind = kind,
        title = if (kind == ActionStateKind.Offline) offlineTitle else errorTitle,
        message = message
    )
}

/**
 * The match is case-insensitive because the message is lowercased and every marker is already
 * lowercase. It is a plain substring test, so "java.net.SocketTimeoutException" matches both
 * "socket" and "timeout". An empty message matches nothing and returns false.
 */
fun isOfflineActionFailure(message: String): Boolean {
    val normalized = message.lowercase()
    return OfflineMarkers.any(normalized::contains)
}

/**
 * The when has no else branch, so any new kind must be given a spoken label here before the code
 * compiles.
 */
fun actionStateAccessibilityStatus(kind: ActionStateKind): String =
    when (kind) {
        ActionStateKind.Loading -> "Загрузка"
        ActionStateKind.Success -> "Выполнено"
        ActionStateKind.Error -> "Ошибка"
        ActionStateKind.Offline -> "Нет связи"
    }

/**
 * Both action buttons are optional, and each is shown only when its label and its callback are
 * both non-null.
 */
@Composable
fun ActionStateCard(
    presentation: ActionStatePresentation,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    neumorphic: Boolean = true,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // The same duration drives the color change, both crossfades and the size animation, so they
    // finish together.
    val duration = motionDurationMillis(reduceAnimations, 180)
    val targetColor = when (presentation.kind) {
        ActionStateKind.Loading -> colors.blue
        ActionStateKind.Success -> colors.green
        ActionStateKind.Error -> colors.red
        ActionStateKind.Offline -> colors.yellow
    }
    // When the kind changes, the tint animates from its current color toward the new target
    // instead of jumping, and every state-colored part below reads this animated value.
    val stateColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(duration, easing = FentatroMotion.standardEasing),
        label = "action-state-color"
    )
    val shape = RoundedCornerShape(if (compact) 16.dp else 20.dp)
    // The neumorphic surface outlines the card with the state color at 0.28 alpha. The flat
    // variant draws a 1 dp border at 0.22 alpha instead.
    val surfaceModifier = if (neumorphic) {
        Modifier.softNeumorphicSurface(
            color = colors.card,
            outlineColor = stateColor.copy(alpha = 0.28f),
            shape = shape,
            elevation = if (compact) 4.dp else 6.dp
        )
    } else {
        Modifier
            .background(colors.card, shape)
            .border(1.dp, stateColor.copy(alpha = 0.22f), shape)
    }
    // The caller's modifier comes first, so it wraps the whole surface. animateContentSize sits
    // before padding, so the animated size includes the padding. This smooths growth when a longer
    // message or buttons appear.
    Row(
        modifier = modifier
            .then(surfaceModifier)
            .ambientSheen(
                shape = shape,
                role = AmbientSheenRole.Activity,
                enabled = presentation.kind == ActionStateKind.Loading && !reduceAnimations
            )
            .semantics {
                // Polite mode announces a state change once the screen reader finishes its current
                // speech, rather than interrupting it.
                liveRegion = LiveRegionMode.Polite
                stateDescription = actionStateAccessibilityStatus(presentation.kind)
            }
            .animateContentSize(animationSpec = tween(duration, easing = FentatroMotion.standardEasing))
            .padding(
                horizontal = if (compact) 11.dp else 14.dp,
                vertical = if (compact) 10.dp else 13.dp
            ),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // This circle tints the state color at 13% alpha to form a badge behind the glyph.
        Box(
            modifier = Modifier
                .size(if (compact) 34.dp else 40.dp)
                .background(stateColor.copy(alpha = 0.13f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The crossfade is keyed on the kind alone. A new message under the same kind keeps
            // the glyph steady, while a change from Loading to Success fades one glyph into the
            // other.
            Crossfade(
                targetState = presentation.kind,
                animationSpec = tween(duration, easing = FentatroMotion.standardEasing),
                label = "action-state-glyph"
            ) { kind ->
                when (kind) {
                    ActionStateKind.Loading -> {
                        // With reduced animations the endless spinner is replaced by a static
                        // hourglass, so loading stays visible without motion.
                        if (shouldAnimateActionStateLoading(reduceAnimations)) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                                color = stateColor,
                                strokeWidth = 2.dp
                            )
                        } else {
                            Icon(
                                Icons.Outlined.HourglassEmpty,
                                contentDescription = null,
                                modifier = Modifier.size(if (compact) 18.dp else 21.dp),
                                tint = stateColor
                            )
                        }
                    }
                    // Success, Error and Offline icons are drawn slightly larger than the loading
                    // glyph (20/23 dp against 18/21 dp).
                    ActionStateKind.Success -> Icon(
                        Icons.Outlined.CheckCircle,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 20.dp else 23.dp),
                        tint = stateColor
                    )
                    ActionStateKind.Error -> Icon(
                        Icons.Outlined.ErrorOutline,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 20.dp else 23.dp),
                        tint = stateColor
                    )
                    ActionStateKind.Offline -> Icon(
                        Icons.Outlined.LinkOff,
                        contentDescription = null,
                        modifier = Modifier.size(if (compact) 20.dp else 23.dp),
                        tint = stateColor
                    )
                }
            }
        }

        // Keyed on the whole presentation, so any change that makes it unequal fades the old text
        // out and the new in. weight(1f) gives the text all width left over after the glyph and
        // the buttons.
        Crossfade(
            targetState = presentation,
            modifier = Modifier.weight(1f),
            animationSpec = tween(duration, easing = FentatroMotion.standardEasing),
            label = "action-state-copy"
        ) { visiblePresentation ->
            Column(
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = visiblePresentation.title,
                    color = colors.ink,
                    fontSize = if (compact) 13.sp else 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = if (compact) 17.sp else 19.sp
                )
                // A null or blank message drops the second line entirely. Long messages are cut
                // with an ellipsis after 2 lines in compact mode or 3 otherwise.
                visiblePresentation.message?.takeIf { it.isNotBlank() }?.let { message ->
                    Text(
                        text = message,
                        color = colors.inkSoft,
                        fontSize = if (compact) 11.sp else 12.sp,
                        lineHeight = if (compact) 15.sp else 17.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = if (compact) 2 else 3
                    )
                }
            }
        }

        // The button column is created only when at least one complete label-and-callback pair
        // exists. This keeps an empty column and its row spacing out of the layout.
        if ((secondaryActionLabel != null && onSecondaryAction != null) ||
            (primaryActionLabel != null && onPrimaryAction != null)
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.End
            ) {
                // The primary action is stacked above the secondary one and uses the accent color,
                // while the secondary uses the muted ink color.
                if (primaryActionLabel != null && onPrimaryAction != null) {
                    StateAction(
                        label = primaryActionLabel,
                        color = colors.accentForeground,
                        onClick = onPrimaryAction
                    )
                }
                if (secondaryActionLabel != null && onSecondaryAction != null) {
                    StateAction(
                        label = secondaryActionLabel,
                        color = colors.inkSoft,
                        onClick = onSecondaryAction
                    )
                }
            }
        }
    }
}

@Composable
private fun StateAction(
    label: String,
    color: Color,
    onClick: () -> Unit
) {
    // Both minimums are 48 dp, so even a short label keeps a touch target that size.
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .heightIn(min = 48.dp)
            .widthIn(min = 48.dp)
    ) {
        Text(
            text = label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Returns the inverse of the reduce-animations flag, and the card uses it to pick between spinner
 * and hourglass.
 */
fun shouldAnimateActionStateLoading(reduceAnimations: Boolean): Boolean = !reduceAnimations

// Lowercase fragments that mark a failure message as a connectivity problem.
private val OfflineMarkers = listOf(
    "нет связи",
    "нет интернета",
    "без интернета",
    "network",
    "internet",
    "offline",
    "connection",
    "timeout",
    "timed out",
    "unable to resolve host",
    "failed to connect",
    "socket"
)
