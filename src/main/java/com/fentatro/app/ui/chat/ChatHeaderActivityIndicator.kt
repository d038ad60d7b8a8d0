/*
 * Draws a small animated icon in the chat header for the current chat activity, tinted by the
 * activity and, when ready, by the network connection quality. ChatHeaderActivityIndicator
 * crossfades between activities and decides whether the icon should move. AnimatedHeaderGlyph
 * feeds a looping 0 to 1 phase into HeaderGlyph, and the static path passes a fixed phase instead.
 * drawHeaderActivityGlyph turns that phase into per-shape geometry, using pulse to stagger
 * elements in sequence. rememberChatHeaderLifecycleResumed tracks whether the screen is resumed,
 * and that result takes part in the decision to animate.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fentatro.app.data.network.NetworkConnectionQuality
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun ChatHeaderActivityIndicator(
    activity: ChatHeaderActivity,
    active: Boolean,
    connectionQuality: NetworkConnectionQuality = NetworkConnectionQuality.Good,
    modifier: Modifier = Modifier
) {
    // The theme colours, the reduce-animations flag and the resumed state are read once here and
    // captured by the content lambda below, so every activity slot uses the same values.
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    // The animation decision below reads this value, and the observer behind it updates it as the
    // lifecycle moves.
    val resumed = rememberChatHeaderLifecycleResumed()
    // 180 ms is the requested swap length, and motionDurationMillis receives the reduce-animations
    // flag along with it; its result is the duration of every tween in the swap.
    val switchDuration = motionDurationMillis(reduceAnimations, 180)
    // The box is fixed at 26 by 18 dp, so the canvas is wider than it is tall and minSide inside
    // the drawing code is the height.
    Box(modifier.width(26.dp).height(18.dp)) {
        // The content is keyed on the activity value, so only a change of activity starts a swap.
        // The old and new icons then fade and scale between full size and 82 percent at the same
        // time.
        AnimatedContent(
            activity,
            Modifier.matchParentSize(),
            transitionSpec = {
                (
                    fadeIn(tween(switchDuration), 0f) +
                        scaleIn(tween(switchDuration), 0.82f)
                    ) togetherWith (
                    fadeOut(tween(switchDuration), 0f) +
                        scaleOut(tween(switchDuration), 0.82f)
                    )
            },
            label = "chat-header-activity"
        ) { currentActivity ->
                val tint = when (currentActivity) {
                    // Connection quality only changes the colour of the Ready icon. Offline and
                    // Error are always red, and activities without their own branch use
                    // accentForeground.
                    ChatHeaderActivity.Ready -> when (chatHeaderConnectionTone(connectionQuality)) {
                        ChatHeaderConnectionTone.Green -> colors.green
                        ChatHeaderConnectionTone.Yellow -> colors.yellow
                        ChatHeaderConnectionTone.Red -> colors.red
                    }
                    ChatHeaderActivity.GenerationComplete -> colors.onPrimary
                    ChatHeaderActivity.Offline -> colors.red
                    ChatHeaderActivity.Error -> colors.red
                    else -> colors.accentForeground
                }
                // When this returns false the icon is drawn once at a fixed phase, and no infinite
                // transition is created for it.
                if (chatHeaderAnimationShouldRun(currentActivity, reduceAnimations, active, resumed)) {
                    AnimatedHeaderGlyph(currentActivity, tint)
                } else {
                    // The phase is frozen at 0.18. For the first element that gives angle ≈ 1.131
                    // rad, sin ≈ 0.905 and pulse ≈ 0.95, so a paused icon still shows its sequence
                    // partway through.
                    HeaderGlyph(currentActivity, tint) { 0.18f }
                }
        }
    }
}

/**
 * The when has no else branch, so a new NetworkConnectionQuality value must be mapped here before
 * the code compiles.
 */
fun chatHeaderConnectionTone(quality: NetworkConnectionQuality): ChatHeaderConnectionTone = when (quality) {
    NetworkConnectionQuality.Good -> ChatHeaderConnectionTone.Green
    NetworkConnectionQuality.Degraded -> ChatHeaderConnectionTone.Yellow
    NetworkConnectionQuality.Offline -> ChatHeaderConnectionTone.Red
}

@Composable
private fun AnimatedHeaderGlyph(
    activity: ChatHeaderActivity,
    tint: Color
) {
    // The label includes the activity name, and each activity slot inside AnimatedContent makes
    // its own transition. A newly shown activity therefore starts its loop from phase 0.
    val transition = rememberInfiniteTransition(label = "chat-header-${activity.name}")
    // The phase rises linearly from 0 to 1 over one activity-specific period and then jumps back
    // to 0. Every glyph is built so that phase 0 and phase 1 look the same, so the jump does not
    // show.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(chatHeaderAnimationPeriodMillis(activity), easing = LinearEasing)),
        label = "chat-header-${activity.name}-phase"
    )
    HeaderGlyph(
        activity = activity,
        tint = tint,
        phase = { phase }
    )
}

@Composable
private fun HeaderGlyph(
    activity: ChatHeaderActivity,
    tint: Color,
    phase: () -> Float
) {
    // The phase is clamped to the range 0 to 1 before drawing, so the geometry never goes beyond
    // one full cycle.
    Canvas(Modifier.width(26.dp).height(18.dp)) { drawHeaderActivityGlyph(activity, tint, phase().coerceIn(0f, 1f)) }
}

private fun DrawScope.drawHeaderActivityGlyph(activity: ChatHeaderActivity, tint: Color, phase: Float) {
    val width = size.width
    val height = size.height
    val minSide = minOf(width, height)
    val center = center
    // radius is 12 percent of the shorter side and serves as the base unit for dot sizes. stroke
    // is the same value but never drops below 1 px, so lines stay visible on very small canvases.
    val radius = minSide * 0.12f
    val stroke = radius.coerceAtLeast(1f)
    // angle is the phase expressed as radians over one full turn. For example, phase 0.25 gives
    // angle ≈ 1.571, so sin(angle) is at its peak.
    val angle = 2f * PI.toFloat() * phase
    when (activity) {
        ChatHeaderActivity.Ready, ChatHeaderActivity.Offline -> {
            drawCircle(tint.copy(alpha = 0.2f), minSide * 0.30f, center)
            drawCircle(tint, minSide * 0.17f, center)
        }
        ChatHeaderActivity.GenerationComplete -> {
            val checkRadius = minSide * 0.33f
            drawCircle(tint.copy(alpha = 0.18f), checkRadius, center)
            drawLine(tint, Offset(center.x - checkRadius * 0.58f, center.y), Offset(center.x - checkRadius * 0.12f, center.y + checkRadius * 0.43f), stroke, StrokeCap.Round)
            drawLine(tint, Offset(center.x - checkRadius * 0.12f, center.y + checkRadius * 0.43f), Offset(center.x + checkRadius * 0.66f, center.y - checkRadius * 0.47f), stroke, StrokeCap.Round)
        }
        ChatHeaderActivity.Error -> {
            val exclamationSize = minSide * 0.34f
            drawCircle(tint.copy(alpha = 0.2f), exclamationSize, center)
            drawLine(tint, Offset(center.x, center.y - exclamationSize * 0.62f), Offset(center.x, center.y + exclamationSize * 0.12f), stroke, StrokeCap.Round)
            drawCircle(tint, stroke * 0.55f, Offset(center.x, center.y + exclamationSize * 0.54f))
        }
        // The three dots sit at 28, 50 and 72 percent of the width. Each dot grows from 12 percent
        // to 16.5 percent of minSide and fades in as its own pulse peaks.
        ChatHeaderActivity.Thinking -> repeat(3) { index ->
            val pulse = pulse(angle, index)
            drawCircle(tint.copy(alpha = 0.38f + pulse * 0.62f), minSide * (0.12f + pulse * 0.045f), Offset(width * (0.28f + index * 0.22f), center.y))
        }
        ChatHeaderActivity.DetailedThinking -> {
            val orbit = minSide * 0.31f
            drawCircle(tint.copy(alpha = 0.18f), orbit, center, style = Stroke(width = stroke * 0.72f))
            repeat(3) { index ->
                val a = angle + index * 2f * PI.toFloat() / 3f
                drawCircle(tint.copy(alpha = 0.46f + pulse(angle, index) * 0.54f), minSide * 0.105f, Offset(center.x + cos(a) * orbit, center.y + sin(a) * orbit))
            }
        }
        ChatHeaderActivity.Typing, ChatHeaderActivity.Listening -> {
            // Listening draws four bars and Typing three, spread over 38 percent of the width
            // starting at 31 percent. Three bars fall at 0.31, 0.50 and 0.69 of the width, and
            // four at about 0.31, 0.437, 0.563 and 0.69.
            val bars = if (activity == ChatHeaderActivity.Listening) 4 else 3
            repeat(bars) { index ->
                val pulse = pulse(angle, index, 0.14f)
                val barHeight = minSide * (0.28f + pulse * 0.55f)
                // Bars are stroke*1.1 wide, so subtracting stroke*0.55 centres each bar on its x
                // position. The bar height is centred on the vertical middle and ranges from 28 to
                // 83 percent of minSide.
                drawRoundRect(tint.copy(alpha = 0.48f + pulse * 0.52f), Offset(width * (0.31f + index * (0.38f / (bars - 1).coerceAtLeast(1))) - stroke * 0.55f, center.y - barHeight * 0.5f), Size(stroke * 1.1f, barHeight), CornerRadius(stroke, stroke))
            }
        }
        ChatHeaderActivity.Searching -> {
            val lensCenter = Offset(width * 0.44f, height * 0.46f)
            val lensRadius = minSide * 0.28f
            drawCircle(tint.copy(alpha = 0.52f), lensRadius, lensCenter, style = Stroke(width = stroke))
            // A 92-degree arc runs around the lens with a start angle of phase*360. It completes
            // one lap per period and is drawn as an open arc, not as a pie slice.
            drawArc(tint, phase * 360f, 92f, false, Offset(lensCenter.x - lensRadius, lensCenter.y - lensRadius), Size(lensRadius * 2f, lensRadius * 2f), style = Stroke(width = stroke, cap = StrokeCap.Round))
            drawLine(tint, Offset(lensCenter.x + lensRadius * 0.70f, lensCenter.y + lensRadius * 0.70f), Offset(width * 0.76f, height * 0.82f), stroke, StrokeCap.Round)
        }
        ChatHeaderActivity.Reading -> repeat(3) { index ->
            val pulse = pulse(angle, index, 0.23f)
            val lineWidth = width * (if (index == 1) 0.48f else 0.38f)
            drawLine(tint.copy(alpha = 0.30f + pulse * 0.70f), Offset(width * 0.27f, height * (0.25f + index * 0.25f)), Offset(width * 0.27f + lineWidth, height * (0.25f + index * 0.25f)), stroke, StrokeCap.Round)
        }
        ChatHeaderActivity.Calculating -> repeat(4) { index ->
            val column = index % 2
            val row = index / 2
            val pulse = pulse(angle, index, 0.12f)
            val cell = minSide * 0.22f
            drawRoundRect(tint.copy(alpha = 0.28f + pulse * 0.72f), Offset(center.x + (column - 0.5f) * minSide * 0.52f - cell * 0.5f, center.y + (row - 0.5f) * minSide * 0.52f - cell * 0.5f), Size(cell, cell), CornerRadius(cell * 0.28f, cell * 0.28f))
        }
        ChatHeaderActivity.Organizing -> repeat(3) { index ->
            val y = height * (0.24f + index * 0.26f)
            val pulse = pulse(angle, index, 0.20f)
            drawCircle(tint.copy(alpha = 0.42f + pulse * 0.58f), stroke * 0.7f, Offset(width * 0.29f, y))
            drawLine(tint.copy(alpha = 0.30f + pulse * 0.55f), Offset(width * 0.42f, y), Offset(width * 0.75f, y), stroke * 0.82f, StrokeCap.Round)
        }
        ChatHeaderActivity.Communicating -> {
            val bubbleWidth = width * 0.52f
            // The bubble outline's alpha moves between 0.45 and 0.90. The two lines meeting just
            // below the centre draw a fold, like an envelope flap, inside it.
            drawRoundRect(tint.copy(alpha = 0.45f + pulse(angle, 0) * 0.45f), Offset(width * 0.24f, height * 0.21f), Size(bubbleWidth, height * 0.58f), CornerRadius(stroke * 0.8f, stroke * 0.8f), style = Stroke(width = stroke))
            drawLine(tint, Offset(width * 0.24f + stroke * 0.5f, height * 0.21f + stroke * 0.5f), Offset(center.x, center.y + stroke * 0.3f), stroke * 0.75f, StrokeCap.Round)
            drawLine(tint, Offset(width * 0.24f + bubbleWidth - stroke * 0.5f, height * 0.21f + stroke * 0.5f), Offset(center.x, center.y + stroke * 0.3f), stroke * 0.75f, StrokeCap.Round)
        }
        ChatHeaderActivity.CreatingImage -> {
            val frameLeft = width * 0.20f
            val frameTop = height * 0.16f
            val frameWidth = width * 0.60f
            val frameHeight = height * 0.68f
            drawRoundRect(tint.copy(alpha = 0.58f + pulse(angle, 0) * 0.30f), topLeft = Offset(frameLeft, frameTop), size = Size(frameWidth, frameHeight), cornerRadius = CornerRadius(stroke * 1.1f, stroke * 1.1f), style = Stroke(width = stroke))
            drawCircle(tint.copy(alpha = 0.55f + pulse(angle, 1) * 0.40f), minSide * 0.085f, Offset(frameLeft + frameWidth * 0.72f, frameTop + frameHeight * 0.28f))
            drawLine(tint, Offset(frameLeft + frameWidth * 0.14f, frameTop + frameHeight * 0.73f), Offset(frameLeft + frameWidth * 0.40f, frameTop + frameHeight * 0.46f), stroke * 0.82f, StrokeCap.Round)
            drawLine(tint, Offset(frameLeft + frameWidth * 0.40f, frameTop + frameHeight * 0.46f), Offset(frameLeft + frameWidth * 0.86f, frameTop + frameHeight * 0.73f), stroke * 0.82f, StrokeCap.Round)
            // A faint vertical scan line sweeps from 12 to 88 percent of the frame width over one
            // period and then jumps back to the left.
            drawLine(tint.copy(alpha = 0.16f + pulse(angle, 2) * 0.20f), Offset(frameLeft + frameWidth * (0.12f + phase * 0.76f), frameTop + stroke), Offset(frameLeft + frameWidth * (0.12f + phase * 0.76f), frameTop + frameHeight - stroke), stroke * 0.72f, StrokeCap.Round)
        }
        ChatHeaderActivity.CreatingVideo -> {
            drawRoundRect(tint.copy(alpha = 0.42f + pulse(angle, 0) * 0.42f), Offset(width * 0.22f, height * 0.18f), Size(width * 0.56f, height * 0.64f), CornerRadius(stroke * 1.2f, stroke * 1.2f), style = Stroke(width = stroke))
            drawLine(tint, Offset(center.x - minSide * 0.08f, center.y - minSide * 0.16f), Offset(center.x + minSide * 0.18f, center.y), stroke, StrokeCap.Round)
            drawLine(tint, Offset(center.x + minSide * 0.18f, center.y), Offset(center.x - minSide * 0.08f, center.y + minSide * 0.16f), stroke, StrokeCap.Round)
            drawLine(tint, Offset(center.x - minSide * 0.08f, center.y + minSide * 0.16f), Offset(center.x - minSide * 0.08f, center.y - minSide * 0.16f), stroke, StrokeCap.Round)
        }
        ChatHeaderActivity.Uploading -> {
            // Negative sine values are clamped to zero, so the arrow rises and falls during the
            // first half of the period and rests during the second half. At phase 0.25 the lift
            // reaches its peak of 12 percent of minSide.
            val lift = sin(angle).coerceAtLeast(0f) * minSide * 0.12f
            drawLine(tint, Offset(center.x, height * 0.68f - lift), Offset(center.x, height * 0.20f - lift), stroke, StrokeCap.Round)
            drawLine(tint, Offset(center.x, height * 0.20f - lift), Offset(center.x - minSide * 0.18f, height * 0.20f - lift + minSide * 0.18f), stroke, StrokeCap.Round)
            drawLine(tint, Offset(center.x, height * 0.20f - lift), Offset(center.x + minSide * 0.18f, height * 0.20f - lift + minSide * 0.18f), stroke, StrokeCap.Round)
            drawLine(tint.copy(alpha = 0.4f), Offset(width * 0.34f, height * 0.80f), Offset(width * 0.66f, height * 0.80f), stroke, StrokeCap.Round)
        }
        ChatHeaderActivity.Working -> {
            drawCircle(tint.copy(alpha = 0.2f), minSide * 0.29f, center, style = Stroke(width = stroke * 0.72f))
            // A dot of the base radius circles the ring once per period, starting at the
            // right-hand edge when the phase is 0.
            drawCircle(tint, radius, Offset(center.x + cos(angle) * minSide * 0.29f, center.y + sin(angle) * minSide * 0.29f))
            drawCircle(tint.copy(alpha = 0.42f), minSide * 0.10f, center)
        }
    }
}

// Sine wave mapped to [0, 1], shifted per element index so neighbours pulse in sequence.
private fun pulse(angle: Float, index: Int, step: Float = 0.18f): Float {
    return (sin(angle - index * step * 2f * PI.toFloat()) + 1f) * 0.5f
}

/**
 * These values give the loop length in milliseconds for each activity. The when has no else
 * branch, so any new activity must be given a period here before the code compiles.
 */
fun chatHeaderAnimationPeriodMillis(activity: ChatHeaderActivity): Int = when (activity) {
    ChatHeaderActivity.Ready -> 1000
    ChatHeaderActivity.Thinking -> 1080
    ChatHeaderActivity.DetailedThinking -> 1420
    ChatHeaderActivity.Typing -> 820
    ChatHeaderActivity.Listening -> 760
    ChatHeaderActivity.Searching -> 1280
    ChatHeaderActivity.Reading -> 1220
    ChatHeaderActivity.Calculating -> 940
    ChatHeaderActivity.Organizing -> 1100
    ChatHeaderActivity.Communicating -> 1140
    ChatHeaderActivity.CreatingImage -> 1320
    ChatHeaderActivity.CreatingVideo -> 980
    ChatHeaderActivity.Uploading -> 900
    ChatHeaderActivity.Working -> 1180
    ChatHeaderActivity.GenerationComplete -> 1000
    ChatHeaderActivity.Error -> 1000
    ChatHeaderActivity.Offline -> 1000
}

@Composable
fun rememberChatHeaderLifecycleResumed(): Boolean {
    val owner = LocalLifecycleOwner.current
    // The state is seeded from the lifecycle's current state, so the first composition already has
    // the right value before any event arrives. Keying it on the owner resets it when the owner
    // changes.
    val resumed = remember(owner) {
        mutableStateOf(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(owner) {
        // On every lifecycle event the observer reads the current state again instead of reading
        // the event, so the value always matches the lifecycle itself.
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        owner.lifecycle.addObserver(observer)
        // Removing the observer when this leaves composition, or when the owner changes, stops the
        // lifecycle from keeping a reference to state that is no longer used.
        onDispose { owner.lifecycle.removeObserver(observer) }
    }
    return resumed.value
}
