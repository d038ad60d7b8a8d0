/*
 * Animates the transition progress down to zero with the exit easing, then calls the dismiss
 * callback, packaged as a suspend function that takes a coroutine scope.
 */
package com.fentatro.app.ui.media

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlinx.coroutines.CoroutineScope

private class AnimateOutAndDismiss(
    private val transitionProgress: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutineScope: CoroutineScope) {
        transitionProgress.animateTo(
            targetValue = 0f,
            animationSpec = tween(motionDurationMillis(false, 180), easing = FentatroMotion.exitEasing),
        )
        // Reached only after animateTo returns; if the animation is cancelled, the cancellation
        // exception skips the dismiss call.
        onDismiss()
    }
}
