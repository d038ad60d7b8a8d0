/*
 * Wraps composable content in a brief fade, scale and tilt animation that runs a single progress
 * value from 0 to 1. For the confirmation style it then fades back to 0, and it reports completion
 * through a callback. BrandedLogoMotionOverlay shows that confirmation around a framed card
 * whenever the moment is non-null. It hands the finished moment back to its caller. The
 * reduced-animation setting skips every tween and snaps straight to the end state. Two small
 * predicates decide when the startup and sign-in moments apply.
 */
package com.fentatro.app.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.dp

import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis

import kotlinx.coroutines.delay

@Composable
fun BrandedLogoMotion(
    play: Boolean,
    modifier: Modifier = Modifier,
    style: BrandedLogoMotionStyle = BrandedLogoMotionStyle.Entrance,
    onFinished: () -> Unit = {},
    content: @Composable () -> Unit,
) {
    val reduceMotion = LocalReduceAnimations.current
    // The running effect reads the newest onFinished through this, so a caller passing a fresh
    // lambda on recomposition does not restart the animation.
    val latestOnFinished by rememberUpdatedState(onFinished)
    // Starting at 0 when the animation will play stops the first frame from flashing fully visible
    // before the effect snaps to 0.
    val progress = remember { Animatable(if (play && !reduceMotion) 0f else 1f) }

    // A change to play, style or reduceMotion cancels any running animation and reruns this block
    // from the top.
    LaunchedEffect(play, style, reduceMotion) {
        // When not playing, the content rests fully visible and onFinished is not called.
        if (!play) {
            progress.snapTo(1f)
            return@LaunchedEffect
        }

        if (reduceMotion) {
            // Jumps to the state the full animation would end in: 1 for Entrance, but 0 for
            // Confirmation because it fades back out.
            progress.snapTo(if (style == BrandedLogoMotionStyle.Entrance) 1f else 0f)
            latestOnFinished()
            return@LaunchedEffect
        }

        progress.snapTo(0f)
        progress.animateTo(
            targetValue = 1f,
            animationSpec = tween(
                durationMillis = motionDurationMillis(false, 280),
                easing = FentatroMotion.standardEasing,
            ),
        )
        if (style == BrandedLogoMotionStyle.Confirmation) {
            // Confirmation holds fully visible for 180 ms before the fade back to 0.
            delay(180)
            progress.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = motionDurationMillis(false, 180),
                    easing = FentatroMotion.exitEasing,
                ),
            )
        }
        latestOnFinished()
    }

    val value = progress.value
    val graphicsLayer: GraphicsLayerScope.() -> Unit = remember(value) {
        {
            alpha = value
            // Scale runs from 0.88 to 1 and rotation from -4 to 0 degrees, so progress 0.5 gives
            // scale 0.94 and rotation -2.
            val scale = 0.88f + (0.12f * value)
            scaleX = scale
            scaleY = scale
            rotationZ = (1f - value) * -4f
        }
    }

    Box(
        modifier = modifier.graphicsLayer(graphicsLayer),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
fun BrandedLogoMotionOverlay(
    moment: BrandedLogoMoment?,
    onFinished: (BrandedLogoMoment) -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A null moment draws nothing and starts no animation.
    val activeMoment = moment ?: return
    val colors = LocalErmColors.current
    val reduceMotion = LocalReduceAnimations.current

    // Keying on the moment discards remembered state, so each new moment gets a fresh Animatable
    // starting at 0 and plays again.
    key(activeMoment) {
        val clearSemantics: SemanticsPropertyReceiver.() -> Unit = remember(activeMoment, reduceMotion) {
            {
                // Only authentication success with motion enabled gets an announcement; otherwise
                // clearAndSetSemantics leaves the overlay and its content with no semantics at
                // all.
                if (
                    activeMoment == BrandedLogoMoment.AuthenticationSuccess &&
                    !reduceMotion
                ) {
                    contentDescription = "Вход выполнен"
                    liveRegion = LiveRegionMode.Polite
                }
            }
        }
        Box(
            modifier = modifier.clearAndSetSemantics(clearSemantics),
            contentAlignment = Alignment.Center,
        ) {
            val onAnimationFinished = remember(onFinished, activeMoment) {
                {
                    onFinished(activeMoment)
                }
            }
            BrandedLogoMotion(
                play = true,
                style = BrandedLogoMotionStyle.Confirmation,
                onFinished = onAnimationFinished,
            ) {
                Box(
                    modifier = Modifier
                        .size(88.dp)
                        .alpha(if (reduceMotion) 0f else 1f)
                        .background(colors.bg.copy(alpha = 0.94f), RoundedCornerShape(30.dp))
                        .border(
                            width = 1.dp,
                            color = colors.lineHi,
                            shape = RoundedCornerShape(30.dp),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    content()
                }
            }
        }
    }
}

internal fun shouldPlayStartupLogoMotion(startDestination: String): Boolean {
    // Matches only the exact route string "onboarding".
    return startDestination == "onboarding"
}

internal fun shouldPlayAuthenticationSuccessLogo(
    previouslyAuthenticated: Boolean,
    currentlyAuthenticated: Boolean,
): Boolean {
    // True only on the change from signed out to signed in, not while staying signed in.
    return !previouslyAuthenticated && currentlyAuthenticated
}
