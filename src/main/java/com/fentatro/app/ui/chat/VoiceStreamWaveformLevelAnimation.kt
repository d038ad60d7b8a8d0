/*
 * Eases a waveform level Animatable toward each target over a 90 ms tween with the app's standard
 * easing, the same spec ActiveVoiceLevelAnimation uses.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import com.fentatro.app.ui.theme.FentatroMotion

internal class VoiceStreamWaveformLevelAnimation(
    private val animatedLevel: Animatable<Float, AnimationVector1D>,
) {
    suspend fun animateTo(targetLevel: Float) {
        // Suspends until the target is reached, and a newer call cancels this one.
        animatedLevel.animateTo(
            targetValue = targetLevel,
            animationSpec = tween(
                durationMillis = 90,
                easing = FentatroMotion.standardEasing,
            ),
        )
    }
}
