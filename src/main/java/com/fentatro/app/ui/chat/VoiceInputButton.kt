/*
 * Renders a chat microphone button that runs a speech recognition engine, along with waveform
 * drawing and small decision helpers. The button keeps its run state, microphone state,
 * pending-start-cue flag, start-attempt generation counter and manual-stop flag in remembered
 * state. Engine callbacks, a lifecycle observer and three keyed effects all read and reset that
 * state. A tap does not start recording directly: it calls onStartRequested, the parent passes
 * back a positive startRequest, and the effect plays a start cue and then starts the engine if
 * that attempt is still current. Every cancel path bumps the generation counter so that a late cue
 * completion is ignored.
 */
package com.fentatro.app.ui.chat

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.fentatro.app.analytics.AnalyticsService
import com.fentatro.app.ui.theme.FentatroMotion
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import com.fentatro.app.ui.theme.motionDurationMillis
import kotlinx.coroutines.flow.collectLatest
import kotlin.math.sin

/**
 * The five bar heights are symmetric with the centre bar tallest, and VoiceWaveformIcon scales
 * them by the audio level and a moving shimmer.
 */
private val VoiceWaveformBaseHeights = floatArrayOf(0.36f, 0.62f, 0.88f, 0.62f, 0.36f)

/**
 * voiceLevel belongs to the caller and is written here. cancelRequest and startRequest act only
 * when they are positive and their value changes, because they key LaunchedEffects. Each handled
 * startRequest is reported back through onStartRequestConsumed.
 */
@Composable
fun VoiceInputButton(
    onTranscript: (transcript: String) -> Unit,
    voiceLevel: MutableFloatState,
    onRunActiveChanged: (Boolean) -> Unit = {},
    onStartRequested: () -> Unit,
    onStartRequestConsumed: (Int) -> Unit,
    cancelRequest: Int = 0,
    startRequest: Int = 0,
    privateMode: Boolean = false,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // runActiveState is true from Starting through Processing, while microphoneActive is true only
    // for Ready and Listening, so the two differ while the engine starts up and while it finishes.
    val runActiveState = remember { mutableStateOf(false) }
    var microphoneActive by remember { mutableStateOf(false) }
    val startCuePending = remember { mutableStateOf(false) }
    val startCueGeneration = remember { mutableLongStateOf(0L) }
    val manualStopPending = remember { mutableStateOf(false) }
    val cuePlayer = remember(context) { VoiceRecognitionCuePlayer(context) }
    // These Ref holders let the remembered callbacks and lambdas below, which are created once,
    // read the newest parameters without being rebuilt.
    val onTranscriptRef = rememberUpdatedState(onTranscript)
    val onRunActiveChangedRef = rememberUpdatedState(onRunActiveChanged)
    val privateModeRef = rememberUpdatedState(privateMode)
    val voiceLevelRef = rememberUpdatedState(voiceLevel)
    val contextRef = rememberUpdatedState(context)
    val lifecycleOwnerRef = rememberUpdatedState(lifecycleOwner)
    val cuePlayerRef = rememberUpdatedState(cuePlayer)
    // The level is written on every call, but onRunActiveChanged fires only when microphone
    // activity flips. For example, Starting sends (false, 0) and stays silent if already inactive,
    // then Ready sends true once.
    val updateVoiceState = remember(voiceLevelRef, onRunActiveChangedRef) {
        { active: Boolean, level: Float ->
            voiceLevelRef.value.floatValue = level
            if (microphoneActive != active) {
                microphoneActive = active
                onRunActiveChangedRef.value(active)
            }
            Unit
        }
    }
    val updateVoiceStateRef = rememberUpdatedState(updateVoiceState)
    // Created once with no keys, so each engine built below shares this object, and it must reach
    // all changing values through the Ref holders.
    val recognitionCallbacks = remember {
        VoiceRecognitionCallbacks(
            onStatus = { status ->
                val activity = voiceInputRecognitionActivity(status)
                runActiveState.value = activity.runActive
                if (status == VoiceRecognitionStatus.Idle) {
                    // Clearing the flag at Idle keeps a stop from an earlier run from choosing the
                    // cue of a later final result or error.
                    manualStopPending.value = false
                }
                if (activity.microphoneActive) {
                    // The 0.12 floor keeps the waveform from starting flat, and it matches the
                    // lower clamp in ActiveVoiceButtonContent.
                    updateVoiceStateRef.value(true, voiceLevelRef.value.floatValue.coerceAtLeast(0.12f))
                } else {
                    updateVoiceStateRef.value(false, 0f)
                }
            },
            onFinal = { text ->
                val cue = voiceInputTerminalCue(true, manualStopPending.value)
                manualStopPending.value = false
                runActiveState.value = false
                updateVoiceStateRef.value(false, 0f)
                text.trim().takeIf(String::isNotBlank)?.let(onTranscriptRef.value)
                cuePlayerRef.value.play(
                    cue,
                    { lifecycleOwnerRef.value.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                    { microphoneActive },
                    delayBeforePlayMillis = 50L,
                )
            },
            onLevel = { level -> if (microphoneActive) voiceLevelRef.value.floatValue = level },
            onError = { _, policy ->
                val wasManualStop = manualStopPending.value
                val cue = voiceInputTerminalCue(false, wasManualStop)
                manualStopPending.value = false
                runActiveState.value = false
                updateVoiceStateRef.value(false, 0f)
                if (lifecycleOwnerRef.value.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    Toast.makeText(contextRef.value, policy.userMessage, Toast.LENGTH_SHORT).show()
                }
                cuePlayerRef.value.play(
                    cue,
                    { lifecycleOwnerRef.value.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                    { microphoneActive },
                    delayBeforePlayMillis = 50L,
                )
            },
        )
    }
    // The engine is rebuilt only when the context changes, and the DisposableEffect keyed on it
    // cancels the old one.
    val recognitionEngine = remember(context) {
        AndroidVoiceRecognitionEngine(
            context = context,
            callbacks = recognitionCallbacks,
            captureMode = VoiceRecognitionCaptureMode.OrdinaryDictation,
        )
    }
    // Plays the start cue first; recognition begins only if this attempt is still current afterwards.
    val startListening: () -> Unit = remember(privateModeRef, lifecycleOwner, cuePlayer, recognitionEngine) {
        {
            // An attempt is refused while a run is active, while a start cue is already pending,
            // in private mode, or when the lifecycle is below RESUMED.
            if (!runActiveState.value && !startCuePending.value && !privateModeRef.value &&
                lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                manualStopPending.value = false
                startCuePending.value = true
                // Each attempt takes a new generation token. Any cancel path increments the
                // counter, which turns this token stale.
                val generation = startCueGeneration.longValue + 1L
                startCueGeneration.longValue = generation
                cuePlayer.play(
                    VoiceRecognitionCue.Start,
                    { lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) },
                    { microphoneActive },
                    { false },
                ) {
                    // Example: this attempt takes generation 3, the app pauses and the observer
                    // raises it to 4, and when the cue ends 4 != 3, so nothing starts. The
                    // canceller has already cleared startCuePending.
                    if (startCueGeneration.longValue != generation) return@play
                    startCuePending.value = false
                    // The conditions are checked again because the run state, private mode or
                    // lifecycle can change while the cue plays.
                    if (!runActiveState.value && !privateModeRef.value &&
                        lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                    ) {
                        AnalyticsService.trackVoiceInputStarted()
                        // Recognition uses the ru-RU language tag.
                        recognitionEngine.start("ru-RU", false)
                    }
                }
            }
        }
    }

    // On pause or stop, a pending start cue is always abandoned, but the engine is cancelled only
    // if a run is active. Disposal resets everything unconditionally.
    DisposableEffect(recognitionEngine, cuePlayer, lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) {
                startCueGeneration.longValue += 1L
                startCuePending.value = false
                manualStopPending.value = false
                cuePlayer.stop()
            }
            if (shouldCancelVoiceInput(event, runActiveState.value)) {
                recognitionEngine.cancel()
                runActiveState.value = false
                updateVoiceStateRef.value(false, 0f)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            startCueGeneration.longValue += 1L
            startCuePending.value = false
            manualStopPending.value = false
            cuePlayer.stop()
            recognitionEngine.cancel()
            runActiveState.value = false
            updateVoiceStateRef.value(false, 0f)
        }
    }

    // A cancelRequest of 0 is the default and does nothing, and a cancel that arrives with nothing
    // running or pending is ignored as well. The engine is cancelled only while a run is active,
    // because a pending cue needs only its generation bumped.
    LaunchedEffect(cancelRequest) {
        if (cancelRequest > 0 && (runActiveState.value || startCuePending.value)) {
            startCueGeneration.longValue += 1L
            startCuePending.value = false
            manualStopPending.value = false
            cuePlayer.stop()
            if (runActiveState.value) {
                recognitionEngine.cancel()
            }
            runActiveState.value = false
            updateVoiceState(false, 0f)
        }
    }

    // Entering private mode forces a full reset whatever the current state. Clicks are also
    // disabled and startListening refuses while it lasts.
    LaunchedEffect(privateMode) {
        if (!privateMode) return@LaunchedEffect
        startCueGeneration.longValue += 1L
        startCuePending.value = false
        manualStopPending.value = false
        cuePlayer.stop()
        recognitionEngine.cancel()
        runActiveState.value = false
        updateVoiceState(false, 0f)
    }

    // Keying on privateMode as well makes a pending request get re-evaluated when private mode
    // changes. The finally block reports consumption even when the start is declined; for example,
    // startRequest 2 during an active run still reports 2.
    LaunchedEffect(startRequest, privateMode) {
        if (!shouldConsumeVoiceInputStartRequest(startRequest)) return@LaunchedEffect
        try {
            if (shouldStartVoiceInputFromRequest(startRequest, runActiveState.value, privateMode)) {
                startListening()
            }
        } finally {
            onStartRequestConsumed(startRequest)
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    val indication = LocalIndication.current
    val isPressed by interactionSource.collectIsPressedAsState()
    // The pressed scale of 0.97 is skipped when animations are reduced, and its duration comes
    // from motionDurationMillis.
    val pressScale = animateFloatAsState(
        targetValue = if (reduceAnimations || !isPressed) 1f else 0.97f,
        animationSpec = tween(
            durationMillis = motionDurationMillis(reduceAnimations, 90),
            easing = FentatroMotion.standardEasing,
        ),
        label = "voice-button-press",
    )

    // 48x48 touch padding; the visible mark stays at 40dp.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(CircleShape)
            .semantics {
                // The label follows run state rather than microphone state, so it already offers
                // stopping during Starting and Processing.
                contentDescription = if (runActiveState.value) {
                    "Остановить голосовой ввод"
                } else {
                    "Начать голосовой ввод"
                }
            }
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = !privateMode,
                role = Role.Button,
                onClickLabel = if (runActiveState.value) "Остановить запись" else "Начать запись",
                onClick = {
                    when (resolveVoiceInputTap(runActiveState.value)) {
                        // Starting goes out to the parent, which must reply with a new positive
                        // startRequest for anything to happen.
                        VoiceInputTapAction.RequestStart -> onStartRequested()
                        VoiceInputTapAction.Stop -> {
                            // The flag is set before stop() so that the terminal callback picks
                            // the cue for a manual stop.
                            manualStopPending.value = true
                            recognitionEngine.stop()
                        }
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The visual follows microphoneActive, so the plain mic icon shows during Starting and
        // Processing even though a tap would stop the run.
        when {
            microphoneActive -> ActiveVoiceButtonContent(
                level = voiceLevel,
                scale = pressScale,
                primary = colors.primary,
                accentLine = colors.accentLine,
                onPrimary = colors.onPrimary,
                reduceAnimations = reduceAnimations,
            )
            else -> {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .graphicsLayer {
                            scaleX = pressScale.value
                            scaleY = pressScale.value
                        }
                        .clip(CircleShape)
                        .background(colors.chip)
                        .border(1.dp, colors.line.copy(alpha = 0.72f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    MicIcon(color = colors.inkSoft)
                }
            }
        }
    }
}

/**
 * Draws a pulsing halo behind a filled circle that holds the live waveform icon. Infinite
 * animations run only while shouldRunChatBubbleInfiniteAnimation allows them, using on-screen
 * visibility measured from layout, with the foreground flag always passed as true.
 */
@Composable
private fun ActiveVoiceButtonContent(
    level: FloatState,
    scale: State<Float>,
    primary: Color,
    accentLine: Color,
    onPrimary: Color,
    reduceAnimations: Boolean,
) {
    // This starts as true, so animations can run before the first layout measurement reports real
    // visibility.
    var measuredBubbleVisible by remember { mutableStateOf(true) }
    val infiniteAnimationEligible = shouldRunChatBubbleInfiniteAnimation(
        reduceAnimations = reduceAnimations,
        visible = measuredBubbleVisible,
        appForeground = true,
    )
    val waveformLevel = remember { Animatable(0f) }
    // collectLatest cancels an in-flight animateTo when a newer level arrives. When not eligible,
    // the Animatable keeps its last value.
    LaunchedEffect(level, infiniteAnimationEligible) {
        if (!infiniteAnimationEligible) return@LaunchedEffect
        snapshotFlow { level.floatValue.coerceIn(0.12f, 1f) }
            .collectLatest { measuredLevel ->
                waveformLevel.animateTo(measuredLevel)
            }
    }
    // The transition is created only while eligible, so turning eligibility off drops all three
    // animations and the fallbacks in graphicsLayer take over.
    val transition = if (infiniteAnimationEligible) {
        rememberInfiniteTransition(label = "voice-motion")
    } else {
        null
    }
    // The scale pulse and the alpha share a 900 ms reversing tween, so the halo fades as it grows.
    val pulse = transition?.animateFloat(
        initialValue = 1f,
        targetValue = 1.22f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "voice-halo-scale",
    )
    val haloAlpha = transition?.animateFloat(
        initialValue = 0.24f,
        targetValue = 0.07f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "voice-halo-alpha",
    )
    // The phase covers one full sine period, 2π, linearly with Restart, so the shimmer loops
    // without a jump.
    val waveformPhase = transition?.animateFloat(
        initialValue = 0f,
        targetValue = 6.2831855f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 850,
                easing = LinearEasing,
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "voice-wave-phase",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                val visible = coordinates.hasVisibleChatBubbleBounds()
                if (measuredBubbleVisible != visible) measuredBubbleVisible = visible
            },
        contentAlignment = Alignment.Center,
    ) {
        // The halo is unclipped: at a pulse of 1.22, 40dp grows to about 48.8dp, just past the
        // clipped 48dp outer circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .graphicsLayer {
                    // Without a transition, the halo stays at scale 1 and alpha 0.18.
                    val pulseValue = pulse?.value ?: 1f
                    scaleX = pulseValue
                    scaleY = pulseValue
                    alpha = haloAlpha?.value ?: 0.18f
                }
                .background(primary, CircleShape),
        )
        Box(
            modifier = Modifier
                .size(40.dp)
                .graphicsLayer {
                    scaleX = scale.value
                    scaleY = scale.value
                }
                .clip(CircleShape)
                .background(primary)
                .border(1.dp, accentLine, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Passing State objects lets the Canvas read level and phase in its draw phase.
            VoiceWaveformIcon(
                color = onPrimary,
                level = waveformLevel.asState(),
                phase = waveformPhase,
                reduceAnimations = reduceAnimations,
            )
        }
    }
}

/**
 * Draws a 32-bar symmetric waveform driven by level. Unlike the button, it clamps the level to [0,
 * 1] without a 0.12 floor.
 */
@Composable
fun VoiceStreamWaveform(
    level: FloatState,
    modifier: Modifier = Modifier,
) {
    val reduceAnimations = LocalReduceAnimations.current
    var measuredBubbleVisible by remember { mutableStateOf(true) }
    val infiniteAnimationEligible = shouldRunChatBubbleInfiniteAnimation(
        reduceAnimations = reduceAnimations,
        visible = measuredBubbleVisible,
        appForeground = true,
    )
    val waveformLevel = remember { Animatable(0f) }
    LaunchedEffect(level, infiniteAnimationEligible) {
        if (!infiniteAnimationEligible) return@LaunchedEffect
        snapshotFlow { level.floatValue.coerceIn(0f, 1f) }
            .collectLatest { measuredLevel ->
                waveformLevel.animateTo(measuredLevel)
            }
    }
    val phase = if (infiniteAnimationEligible) {
        rememberInfiniteTransition(label = "voice-stream-motion").animateFloat(
            initialValue = 0f,
            targetValue = 6.2831855f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    durationMillis = 760,
                    easing = LinearEasing,
                ),
                repeatMode = RepeatMode.Restart,
            ),
            label = "voice-stream-phase",
        )
    } else {
        null
    }
    val colors = LocalErmColors.current
    Canvas(
        modifier = modifier.onGloballyPositioned { coordinates ->
            val visible = coordinates.hasVisibleChatBubbleBounds()
            if (measuredBubbleVisible != visible) measuredBubbleVisible = visible
        },
    ) {
        // With reduced animations the raw level is drawn directly, so the bars still follow the
        // voice without the smoothing animation.
        val waveformDrawLevel = if (reduceAnimations) {
            level.floatValue.coerceIn(0f, 1f)
        } else {
            waveformLevel.value
        }
        val phaseValue = phase?.value ?: 0f
        // Example at a width of 320: the gap is 3.2, the gaps total 31 × 3.2 = 99.2, and barWidth
        // = (320 − 99.2) / 32 ≈ 6.9.
        val barCount = 32
        val gap = size.width * 0.01f
        val barWidth = ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(1.5f)
        repeat(barCount) { index ->
            val fraction = voiceWaveBarFraction(
                index = index,
                count = barCount,
                level = waveformDrawLevel,
                phase = phaseValue,
            )
            val barHeight = size.height * fraction
            val left = index * (barWidth + gap)
            val top = (size.height - barHeight) / 2f
            drawRoundRect(
                color = colors.accentIcon.copy(alpha = 0.48f + fraction * 0.48f),
                topLeft = Offset(left, top),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(barWidth / 2f),
            )
        }
    }
}

/**
 * A sine envelope sets the height by position (floor 0.18), audio level scales it by 0.18 to 0.70,
 * and a per-bar shimmer scales it by 0.55 to 1. Example: a middle bar with level 1 and full
 * shimmer gives 0.16 + 1 × 0.70 × 1 = 0.86, while an edge bar with level 0 gives at most 0.16 +
 * 0.18 × 0.18 ≈ 0.19.
 */
internal fun voiceWaveBarFraction(
    index: Int,
    count: Int,
    level: Float,
    phase: Float,
): Float {
    // This guards the division by count − 1 below.
    if (count <= 1) return 0.34f

    val position = index.coerceIn(0, count - 1).toFloat() / (count - 1)
    val center = kotlin.math.sin(position * kotlin.math.PI.toFloat()).coerceAtLeast(0.18f)
    // An offset of 0.78 rad per bar makes the shimmer travel across the bars as the phase
    // advances.
    val shimmer = (kotlin.math.sin(phase + index * 0.78f) + 1f) / 2f
    val audioBoost = 0.18f + level.coerceIn(0f, 1f) * 0.52f
    val shimmerBoost = 0.55f + shimmer * 0.45f
    val fraction = 0.16f + center * audioBoost * shimmerBoost
    return fraction.coerceIn(0.16f, 0.94f)
}

/**
 * Maps RMS decibels linearly to [0, 1]: −2 dB gives 0, 4 dB gives 0.5, and 10 dB or more gives 1.
 */
internal fun voiceLevelFromRms(rmsDb: Float): Float {
    return ((rmsDb + 2f) / 12f).coerceIn(0f, 1f)
}

internal fun resolveVoiceInputTap(listening: Boolean): VoiceInputTapAction = when {
    listening -> VoiceInputTapAction.Stop
    else -> VoiceInputTapAction.RequestStart
}

/**
 * A request starts recognition only if it is positive, no run is active and private mode is off.
 */
internal fun shouldStartVoiceInputFromRequest(
    startRequest: Int,
    runActive: Boolean,
    privateMode: Boolean,
): Boolean = shouldConsumeVoiceInputStartRequest(startRequest) && !runActive && !privateMode

/**
 * Zero is the default value and means that no request is waiting.
 */
internal fun shouldConsumeVoiceInputStartRequest(startRequest: Int): Boolean = startRequest > 0

/**
 * Every state except Idle counts as a running session, but only Ready and Listening mark the
 * microphone as capturing.
 */
internal fun voiceInputRecognitionActivity(status: VoiceRecognitionStatus): VoiceInputRecognitionActivity = when (status) {
    VoiceRecognitionStatus.Idle -> VoiceInputRecognitionActivity(false, false)
    VoiceRecognitionStatus.Starting -> VoiceInputRecognitionActivity(true, false)
    VoiceRecognitionStatus.Ready,
    VoiceRecognitionStatus.Listening,
    -> VoiceInputRecognitionActivity(true, true)
    VoiceRecognitionStatus.Processing -> VoiceInputRecognitionActivity(true, false)
}

/**
 * Cancels only a running session, and only on pause or stop.
 */
internal fun shouldCancelVoiceInput(event: Lifecycle.Event, runActive: Boolean): Boolean = runActive && (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP)

/**
 * The mic is a capsule body, a lower arc cradle, a stem and a base line, all scaled to a 17dp
 * canvas. The stroke is 12% of the smaller side, with a 2px minimum.
 */
@Composable
private fun MicIcon(color: Color) {
    Canvas(modifier = Modifier.size(17.dp)) {
        val stroke = Stroke(
            width = (size.minDimension * 0.12f).coerceAtLeast(2f),
            cap = StrokeCap.Round,
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(size.width * 0.36f, size.height * 0.1f),
            size = Size(size.width * 0.28f, size.height * 0.46f),
            cornerRadius = CornerRadius(size.width * 0.14f, size.width * 0.14f),
        )
        drawArc(
            color = color,
            startAngle = 20f,
            sweepAngle = 140f,
            useCenter = false,
            topLeft = Offset(size.width * 0.22f, size.height * 0.34f),
            size = Size(size.width * 0.56f, size.height * 0.4f),
            style = stroke,
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.5f, size.height * 0.74f),
            end = Offset(size.width * 0.5f, size.height * 0.9f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = color,
            start = Offset(size.width * 0.32f, size.height * 0.9f),
            end = Offset(size.width * 0.68f, size.height * 0.9f),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
    }
}

/**
 * Five centred bars are drawn with a total width of 5 × 0.11 + 4 × 0.075 = 0.85 of the canvas, so
 * startX is 0.075 of the width. Reduced animations fix the level at 0.55, and with no phase the
 * icon is static.
 */
@Composable
private fun VoiceWaveformIcon(
    color: Color,
    level: androidx.compose.runtime.State<Float>,
    phase: androidx.compose.runtime.State<Float>?,
    reduceAnimations: Boolean,
) {
    Canvas(modifier = Modifier.size(22.dp)) {
        val audioLevel = if (reduceAnimations) 0.55f else level.value
        val phaseValue = phase?.value ?: 0f
        val baseHeights = VoiceWaveformBaseHeights
        val barWidth = size.width * 0.11f
        val gap = size.width * 0.075f
        val totalWidth = barWidth * baseHeights.size + gap * (baseHeights.size - 1)
        val startX = (size.width - totalWidth) / 2f
        baseHeights.forEachIndexed { index, base ->
            val shimmer = (sin(phaseValue + index * 1.18f) + 1f) / 2f
            // Example at level 0.55: the centre bar is 0.88 × 0.798 ≈ 0.70 plus up to 0.19 of
            // shimmer, and an edge bar is 0.36 × 0.798 ≈ 0.29 plus up to 0.19, which stays above
            // the 0.28 clamp.
            val animated = base * (0.6f + audioLevel * 0.36f) +
                shimmer * (0.08f + audioLevel * 0.2f)
            val barHeight = size.height * animated.coerceIn(0.28f, 0.94f)
            val radius = barWidth / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(
                    x = startX + index * (barWidth + gap),
                    y = (size.height - barHeight) / 2f,
                ),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(radius, radius),
            )
        }
    }
}
