/*
 * Decides which trailing action and voice controls the chat composer shows, and draws the circular
 * voice-conversation button. The internal helpers are pure functions that turn composer flags into
 * the `ComposerTrailingAction`, `ComposerStopBehavior` and motion values.
 * `VoiceConversationButton` reads theme colors and the reduce-animations flag, resolves its
 * motion, and runs a looping 0-to-1 phase animation in a `LaunchedEffect`. That phase drives both
 * the pulsing outer ring and the icon's five wave bars, and the private math helpers turn it into
 * pulse and bar-height fractions.
 */
package com.fentatro.app.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.AmbientSheenRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.ambientSheen
import com.fentatro.app.ui.theme.confidentPress
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * The idle sheen and the active wave never run together, because `isActive` selects one of them.
 * Both are off when the button is disabled or animations are reduced.
 */
internal fun resolveVoiceConversationButtonMotion(
    enabled: Boolean,
    isActive: Boolean,
    reduceAnimations: Boolean,
): VoiceConversationButtonMotion = VoiceConversationButtonMotion(
    animateIdleSheen = enabled && !isActive && !reduceAnimations,
    animateActiveWave = enabled && isActive && !reduceAnimations,
)

// Blank or whitespace-only drafts are not sendable.
internal fun composerHasSendableDraft(draft: CharSequence): Boolean =
    draft.any { character -> !character.isWhitespace() }

// While an attachment is still uploading, the send action is replaced by the uploading state.
internal fun resolveComposerTrailingAction(
    hasDraft: Boolean,
    hasAttachment: Boolean,
    uploading: Boolean,
    sending: Boolean,
): ComposerTrailingAction = when {
    // Order decides ties. If `sending` and `uploading` are both true, the result is Stop.
    sending -> ComposerTrailingAction.Stop
    uploading -> ComposerTrailingAction.Uploading
    // An attachment with a blank draft still yields Send. Only when there is neither a draft nor
    // an attachment does the slot fall back to Conversation.
    hasDraft || hasAttachment -> ComposerTrailingAction.Send
    else -> ComposerTrailingAction.Conversation
}

/**
 * Ordinary listening always keeps regular voice input. An active conversation hides it. Otherwise
 * it shows unless the trailing slot is busy with Stop or Uploading.
 */
internal fun shouldComposeRegularVoiceInput(
    ordinaryListening: Boolean,
    conversationActive: Boolean,
    trailingAction: ComposerTrailingAction,
): Boolean = when {
    ordinaryListening -> true
    conversationActive -> false
    else -> trailingAction != ComposerTrailingAction.Stop &&
        trailingAction != ComposerTrailingAction.Uploading
}

// The separate call button is shown only during an active conversation without ordinary dictation,
// and only when the trailing slot is not already the conversation or stop action.
internal fun shouldComposeSeparateVoiceConversationButton(
    ordinaryListening: Boolean,
    conversationActive: Boolean,
    trailingAction: ComposerTrailingAction,
): Boolean = when {
    // Ordinary dictation takes precedence. Listening while a conversation is active still returns
    // false.
    ordinaryListening -> false
    !conversationActive -> false
    else -> trailingAction != ComposerTrailingAction.Conversation &&
        trailingAction != ComposerTrailingAction.Stop
}

// While an active conversation is waiting or speaking, Stop interrupts the conversation
// instead of stopping text generation.
internal fun resolveComposerStopBehavior(
    conversationActive: Boolean,
    conversationPhase: VoiceConversationPhase,
): ComposerStopBehavior = when {
    // Any other phase, or an inactive conversation, falls through to stopping generation.
    conversationActive && (
        conversationPhase == VoiceConversationPhase.Waiting ||
            conversationPhase == VoiceConversationPhase.Speaking
        ) -> ComposerStopBehavior.InterruptVoiceConversation
    else -> ComposerStopBehavior.StopGeneration
}

/**
 * Circular button that starts or stops a voice conversation.
 */
@Composable
fun VoiceConversationButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    isActive: Boolean = false,
    contentDescription: String =
        if (isActive) "Остановить голосовой разговор" else "Начать голосовой разговор",
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val motion = resolveVoiceConversationButtonMotion(
        enabled = enabled,
        isActive = isActive,
        reduceAnimations = reduceAnimations,
    )
    // The same source feeds `clickable` on the 48 dp box and `confidentPress` on the inner disk. A
    // press anywhere in the touch area therefore shrinks the 40 dp disk to 0.97.
    val interactionSource = remember { MutableInteractionSource() }
    // The phase lives across recompositions. It runs from 0 to 1 during one wave cycle.
    val activePhase = remember { Animatable(0f) }
    // Passing the `State`, rather than its value, lets the layer and draw lambdas read the phase
    // each frame.
    val activePhaseState = activePhase.asState()
    // Keyed on the wave flag, so the loop is cancelled and restarted whenever the wave turns on or
    // off.
    LaunchedEffect(motion.animateActiveWave) {
        if (!motion.animateActiveWave) {
            // With the wave off, the phase rests at 0, where the pulse is 0. The ring then sits at
            // scale 1 and alpha 0.15.
            activePhase.snapTo(0f)
            return@LaunchedEffect
        }
        activePhase.snapTo(0f)
        // The loop runs until the effect is cancelled by a key change or by leaving composition.
        // Each cycle lasts 1520 ms at linear speed.
        while (true) {
            activePhase.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 1520, easing = LinearEasing),
            )
            // Phases 0 and 1 give the same pulse and bar heights, so snapping back causes no
            // visible jump.
            activePhase.snapTo(0f)
        }
    }

    Box(
        modifier = modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                this.contentDescription = contentDescription
                // Disabled wins over active, matching the color choices below.
                stateDescription = when {
                    !enabled -> "Недоступно"
                    isActive -> "Разговор активен"
                    else -> "Разговор не активен"
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                onClickLabel = contentDescription,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The 44 dp ring sits between the 40 dp disk and the 48 dp clip.
        if (isActive && enabled) {
            Box(
                Modifier
                    .size(44.dp)
                    .graphicsLayer {
                        // The pulse spans 0 to 1, so scale spans 1 to 1.038 and alpha spans 0.15
                        // to 0.25. At phase 0.5, the pulse is 1 and the ring reaches about 45.7
                        // dp, still inside the clip.
                        val pulse = voiceConversationPulse(activePhaseState.value)
                        scaleX = 1f + pulse * 0.038f
                        scaleY = 1f + pulse * 0.038f
                        alpha = 0.15f + pulse * 0.10f
                    }
                    .border(
                        width = 1.dp,
                        color = colors.accentLine,
                        shape = CircleShape,
                    ),
            )
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .confidentPress(
                    interactionSource = interactionSource,
                    enabled = enabled,
                    pressedScale = 0.97f,
                )
                .clip(CircleShape)
                .background(
                    when {
                        // Disabled is checked first, so an inactive-looking dimmed chip is shown
                        // even when `isActive` is true.
                        !enabled -> colors.chip.copy(alpha = 0.44f)
                        isActive -> colors.primary
                        else -> colors.chip
                    },
                )
                .border(
                    width = 1.dp,
                    color = when {
                        !enabled -> colors.line.copy(alpha = 0.38f)
                        isActive -> colors.accentLine
                        else -> colors.line.copy(alpha = 0.72f)
                    },
                    shape = CircleShape,
                )
                .ambientSheen(
                    shape = CircleShape,
                    role = AmbientSheenRole.Navigation,
                    enabled = motion.animateIdleSheen,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Passing null whenever the wave is off freezes the bars at their base heights, even
            // if `active` is true.
            VoiceConversationIcon(
                color = when {
                    !enabled -> colors.inkDim
                    isActive -> colors.onPrimary
                    else -> colors.accentIcon
                },
                active = isActive && enabled,
                phase = if (motion.animateActiveWave) activePhaseState else null,
                modifier = Modifier.size(21.dp),
            )
        }
    }
}

@Composable
private fun VoiceConversationIcon(
    color: Color,
    active: Boolean,
    phase: State<Float>?,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        // The stroke is 10.5% of the shorter side, never thinner than 1.6 px. A 60 px canvas gives
        // 6.3 px.
        val strokeWidth = (size.minDimension * 0.105f).coerceAtLeast(1.6f)
        val centerY = size.height / 2f
        // These are base bar heights as fractions of the canvas height, tallest in the middle.
        val barFractions = floatArrayOf(0.30f, 0.58f, 0.88f, 0.64f, 0.38f)
        barFractions.forEachIndexed { index, baseFraction ->
            val x = size.width * (0.18f + index * 0.16f)
            val fraction = voiceConversationBarHeight(
                baseFraction = baseFraction,
                index = index,
                active = active,
                phase = phase?.value,
            )
            // Each bar is centered vertically, extending half its height above and half below the
            // center.
            val halfHeight = size.height * fraction / 2f
            drawLine(
                color = color,
                start = Offset(x, centerY - halfHeight),
                end = Offset(x, centerY + halfHeight),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/**
 * This is a raised cosine. Phase 0 gives 0, phase 0.25 gives 0.5, and phase 0.5 gives 1.
 */
private fun voiceConversationPulse(phase: Float): Float {
    val wrappedPhase = normalizedVoiceConversationPhase(phase)
    return ((1f - cos(2f * PI.toFloat() * wrappedPhase)) / 2f).coerceIn(0f, 1f)
}

private fun voiceConversationBarHeight(
    baseFraction: Float,
    index: Int,
    active: Boolean,
    phase: Float?,
): Float {
    // Bars are static unless the button is active and a live phase is supplied.
    if (!active || phase == null) return baseFraction
    // Each bar is offset by 0.13 of a cycle, so the wave travels across the bars. The wave value
    // spans 0 to 1.
    val wave = 0.5f + 0.5f * sin(
        2f * PI.toFloat() * normalizedVoiceConversationPhase(phase + index * 0.13f),
    )
    // The base height is scaled to between 78% and 100% and lifted by up to 0.045, then clamped.
    // With base 0.30 and wave 0, the height is 0.234. With base 0.88 and wave 1, the result of
    // 0.925 clamps to 0.88.
    return (baseFraction * (0.78f + wave * 0.22f) + wave * 0.045f)
        .coerceIn(0.22f, 0.88f)
}

/**
 * Non-finite phases become 0. The double modulo maps negatives into [0, 1), so -0.25 becomes 0.75.
 */
private fun normalizedVoiceConversationPhase(phase: Float): Float {
    val finitePhase = phase.takeIf { it.isFinite() } ?: 0f
    return ((finitePhase % 1f) + 1f) % 1f
}
