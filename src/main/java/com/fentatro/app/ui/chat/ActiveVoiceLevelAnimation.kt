/*
 * Eases a caller-supplied Animatable toward each new voice level over a fixed 90 ms tween with the
 * app's standard easing.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.fentatro.app.ui.theme.FentatroMotion

internal class ActiveVoiceLevelAnimation(
    private val animatedLevel: Animatable<Float, AnimationVector1D>,
) {
    suspend fun animateTo(targetLevel: Float) {
        // A newer call cancels any animation still running on this Animatable, so only the latest
        // target is reached.
        animatedLevel.animateTo(
            targetValue = targetLevel,
            animationSpec = tween(
                durationMillis = 90,
                easing = FentatroMotion.standardEasing,
            ),
        )
    }
}
