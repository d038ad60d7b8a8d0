/*
 * Runs a hands-free voice conversation with the assistant. Events go through
 * reduceVoiceConversation, the resulting state is published for Compose, and the returned effects
 * are carried out by driving the recognizer, the voice-activity monitor, the speaker and cue
 * sounds. Chat messages observed from outside are cut into spoken batches through a reply buffer
 * and a queue. Delayed coroutines and platform callbacks capture the state generation, plus a
 * token for speech and monitor sessions, and drop their work once the generation moves on, the
 * token differs or closed is set. Until updateCallbacks runs, sends are rejected and the assistant
 * ids and errors read as empty.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fentatro.app.data.features.chatFeaturePresentationText
import com.fentatro.app.domain.models.ChatMessage
import java.io.Closeable
import java.util.ArrayDeque
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class VoiceConversationController(
    context: Context,
    private val scope: CoroutineScope
) : Closeable {
    /**
     * Every platform object built here (recognizer, speaker, monitor, cue player) gets the
     * application context, so none of them keeps the caller's context.
     */
    private val appContext = context.applicationContext

    /**
     * Written only by this class, mostly through dispatch. SendTranscript failure and a rejected
     * reviewed send copy the state directly and skip the reducer.
     */
    var uiState by mutableStateOf(VoiceConversationState())
        private set

    /**
     * Microphone level shown by the UI. It is set to 0.1f when listening starts, and to 0 when
     * listening stops, a monitor stops or the platform shuts down. Level callbacks write to it
     * only while their session owns the microphone.
     */
    val voiceLevel = mutableFloatStateOf(0f)

    private var recognitionEngine: AndroidVoiceRecognitionEngine? = null
    private var speaker: AndroidVoiceConversationSpeaker? = null

    private val cuePlayer = VoiceRecognitionCuePlayer(appContext)
    private val permissionStartGate = VoicePermissionStartGate()
    /**
     * Bumped each time a cue is started, replaced or cancelled. The start cue's onFinished
     * compares it with the number it captured, so a cue cancelled by pause, route change or close
     * cannot toggle the conversation later.
     */
    private var cueGeneration = 0L
    /**
     * Set while the start cue plays, so a second start request during that time is ignored.
     */
    private var startCuePending = false
    /**
     * Mirrors the screen lifecycle. Delayed starts of the recognizer, monitor and cues recheck it,
     * and a permission grant that arrives while paused is held by the gate until resume.
     */
    internal var lifecycleResumed = true
    private var preferredVoiceName: String? = null
    private var requireOnDeviceRecognition = false
    /**
     * The first onRouteIdentity call only records the value. Later calls compare against it.
     */
    private var routeIdentityInitialized = false
    private var routeIdentity: String? = null
    private var privacyModeInitialized = false
    /**
     * Taken from the last recognizer error policy. A retry uses it only while the state shows an
     * error message; otherwise the retry waits the default 500 ms.
     */
    private var lastRecognitionRetryDelayMillis = DEFAULT_RECOGNITION_RETRY_MILLIS
    internal var closed = false

    private var retryJob: Job? = null
    private var reviewJob: Job? = null
    /**
     * Snapshot taken at send time so that findVoiceReplyCandidate can tell a new assistant reply
     * from messages that were already present.
     */
    private var baselineAssistantIds: Set<String> = emptySet()
    private var observedSending = false
    /**
     * The error visible at send time. observeChatState ignores it and aborts only on a different
     * error.
     */
    private var errorAtSend: String? = null
    private var sendStartedAtMillis = 0L
    private var sendStartWatchdogJob: Job? = null
    private var speechStartWatchdogJob: Job? = null
    private var speechCompletionWatchdogJob: Job? = null
    /**
     * Id of the message being read aloud. It is passed as preferred, so later updates keep
     * following the same reply.
     */
    private var replySpeechMessageId: String? = null
    private var replyStreamComplete = false
    private val pendingSpeechSegments = ArrayDeque<String>()
    private val replySpeechBuffer = VoiceReplySpeechBuffer()
    /**
     * speechRequestActive means a speak batch is owned and not yet finished. speechRequestStarted
     * means the speaker reported Speaking, so assistant audio is audible.
     */
    internal var speechRequestActive = false
    internal var speechRequestStarted = false
    /**
     * Token returned by speaker.speak for the current batch. Speech callbacks carrying any other
     * token are rejected.
     */
    internal var activeSpeechToken: Long? = null
    internal var activeSpeechBatchLength = 0
    /**
     * Text of the batch being spoken. Barge-in checks compare the recognized transcript against
     * it, so the assistant's own voice picked up by the microphone can be told apart from the
     * user.
     */
    private var activeSpeechBatchText = ""
    /**
     * True only while speaker.speak is running, before its token is stored. This tells the speech
     * callback check that a request is being assigned.
     */
    private var assigningSpeechToken = false
    internal var startupGreetingActive = false
    private var bargeInRecognitionActive = false
    private var bargeInRetryJob: Job? = null
    private var bargeInStartAfterReleaseJob: Job? = null
    /**
     * Generation for which barge-in recognition should start once the monitor releases the audio
     * path. Cleared when that start happens or barge-in is stopped.
     */
    internal var bargeInStartAfterReleaseGeneration: Long? = null
    internal var voiceActivityMonitor: AndroidVoiceActivityMonitor? = null
    internal var voiceActivityMonitoringActive = false
    internal var activeVoiceActivityToken: Long? = null
    /**
     * Token of a monitor session that was asked to stop and whose onReleased has not arrived yet.
     * While it is set, recognizer starts are deferred so the two never hold the microphone at the
     * same time.
     */
    internal var pendingVoiceActivityReleaseToken: Long? = null
    /**
     * Captured audio prefix handed to the next recognizer start. startListening consumes it, and a
     * non-awaiting monitor stop or a voice detection without barge-in clears it.
     */
    private var pendingVoiceActivityPcmPrefix: VoiceActivityPcmPrefix? = null
    private var voiceActivityStartJob: Job? = null
    internal var voiceActivityStartAfterReleaseGeneration: Long? = null
    /**
     * Generation whose listening start waits for the audio release. A stale onReleased or fallback
     * job checks it and does nothing once it is cleared or changed.
     */
    internal var listeningAfterAudioReleaseGeneration: Long? = null
    private var listeningAfterAudioReleaseJob: Job? = null
    /**
     * Barge-in bookkeeping for one recognizer session. Speech detected, peak level and accepted
     * are cleared together whenever barge-in starts, retries or stops.
     */
    private var bargeInSpeechDetected = false
    private var bargeInPeakLevel = 0f
    private var bargeInAccepted = false

    /**
     * False until the first batch of a reply is handed out. It decides between the ReplyCompleted
     * event and direct speaking, and whether a reply with no text needs ReplyWithoutSpeech.
     */
    private var speechSequenceStarted = false

    /**
     * Each callback is read when used, so replacing it through updateCallbacks takes effect on the
     * next call without restarting anything.
     */
    private var onSendTranscript: (String) -> Boolean = { false }
    private var onStopAssistantResponse: () -> Unit = {}
    private var currentAssistantIds: () -> Set<String> = { emptySet() }
    private var currentError: () -> String? = { null }

    fun updateCallbacks(
        onSendTranscript: (String) -> Boolean,
        onStopAssistantResponse: () -> Unit,
        currentAssistantIds: () -> Set<String>,
        currentError: () -> String?
    ) {
        this.onSendTranscript = onSendTranscript
        this.onStopAssistantResponse = onStopAssistantResponse
        this.currentAssistantIds = currentAssistantIds
        this.currentError = currentError
    }

    fun updatePreferredVoiceName(value: String?) {
        preferredVoiceName = value
    }

    /**
     * If a conversation is running or preparing, this stops it. Otherwise it starts one, asking
     * for the microphone permission first when it is missing.
     */
    fun toggle(
        microphonePermissionGranted: Boolean,
        privateMode: Boolean,
        requestMicrophonePermission: () -> Unit
    ) {
        if (closed) return
        if (uiState.active || uiState.phase == VoiceConversationPhase.Preparing) {
            // In some phases the reducer's Toggle alone does not end an assistant response that is
            // still being generated, so the owner is told to stop it first.
            if (voiceToggleNeedsExplicitAssistantStop(uiState.phase)) {
                onStopAssistantResponse()
            }
            dispatch(VoiceConversationEvent.Toggle)
            return
        }

        // Private mode is fixed when the conversation starts. It applies to both recognition and
        // speech, and later changes arrive through onPrivacyModeChanged.
        requireOnDeviceRecognition = privateMode
        if (microphonePermissionGranted) {
            beginConversation()
        } else if (!permissionStartGate.hasPendingRequest) {
            permissionStartGate.requestStart()
            requestMicrophonePermission()
        }
    }

    fun onMicrophonePermissionResult(granted: Boolean) {
        if (closed) return
        // The gate decides the outcome. It may return None, for example for a result it did not
        // request, or hold a grant received while paused until onLifecycleResumed.
        when (permissionStartGate.onPermissionResult(granted, lifecycleResumed)) {
            VoicePermissionResolution.Start -> beginConversation()
            VoicePermissionResolution.Denied -> dispatch(
                VoiceConversationEvent.FatalError(
                    "Разрешите доступ к микрофону в настройках Android."
                )
            )
            VoicePermissionResolution.None -> Unit
        }
    }

    fun onDraftChanged(value: String) {
        // Edits reach the reducer only in Reviewing. In other phases the typed text is not part of
        // the voice state.
        if (uiState.phase == VoiceConversationPhase.Reviewing) {
            dispatch(VoiceConversationEvent.DraftEdited(value))
        }
    }

    fun onReviewInteraction() {
        dispatch(VoiceConversationEvent.ReviewInteraction)
    }

    /**
     * Returns false only when not reviewing. If the owner rejects the send, auto-send is disarmed
     * so the review timer cannot send the same draft again, and true is still returned.
     */
    fun sendReviewedDraft(): Boolean {
        if (uiState.phase != VoiceConversationPhase.Reviewing) return false
        val accepted = beginAwaitingResponse(uiState.reviewTranscript)
        if (accepted) {
            dispatch(VoiceConversationEvent.ManualSend)
        } else {
            uiState = uiState.copy(autoSendArmed = false)
        }
        return true
    }

    fun observeChatState(
        messages: List<ChatMessage>,
        sending: Boolean,
        error: String?
    ) {
        // Chat updates matter only while a reply is awaited or spoken. In every other phase they
        // are ignored, so old messages cannot start speech.
        if (closed || uiState.phase != VoiceConversationPhase.Waiting &&
            uiState.phase != VoiceConversationPhase.Speaking
        ) return

        // Any sending flag proves the request got going, which silences the 15 s start watchdog.
        if (sending) {
            observedSending = true
            sendStartWatchdogJob?.cancel()
        }

        // Compared with the error seen at send time. For example, if "offline" was already shown
        // before sending, it does not abort, while a different message such as "timeout" ends the
        // conversation with that text.
        if (error != null && error != errorAtSend) {
            sendStartWatchdogJob?.cancel()
            dispatch(VoiceConversationEvent.FatalError(error))
            return
        }

        val assistant = findVoiceReplyCandidate(
            messages = messages,
            baselineAssistantIds = baselineAssistantIds,
            sendStartedAtMillis = sendStartedAtMillis,
            preferredMessageId = replySpeechMessageId
        ) ?: return
        // A candidate reply also proves progress, so the start watchdog is no longer needed.
        sendStartWatchdogJob?.cancel()
        if (replySpeechMessageId != assistant.id) {
            replySpeechMessageId = assistant.id
        }
        // The buffer gets the full presentation text on each update and returns only the newly
        // completed segments. Marking it complete lets it release the trailing part when the
        // stream ends.
        val segments = replySpeechBuffer.update(
            source = assistant.chatFeaturePresentationText(),
            complete = !assistant.streaming
        )
        pendingSpeechSegments.addAll(segments)
        if (!assistant.streaming) replyStreamComplete = true

        pumpReplySpeech()
    }

    fun onRouteIdentity(value: String?) {
        if (!routeIdentityInitialized) {
            routeIdentity = value
            routeIdentityInitialized = true
            return
        }
        // A change from no identity to some identity is accepted quietly. A change between two
        // identities, or from one back to null, cancels cues and stops an active conversation. For
        // example, null to "a" keeps running, while "a" to "b" or "a" to null stops.
        if ((routeIdentity != null || value == null) && routeIdentity != value) {
            cancelVoiceCues()
            if (uiState.active) dispatch(VoiceConversationEvent.LifecycleStopped)
        }
        routeIdentity = value
    }

    fun onPrivacyModeChanged(privateMode: Boolean) {
        // The first call only records the mode. Afterwards, any switch between private and normal
        // stops a running conversation, because recognition was set up under the old mode.
        val changed = privacyModeInitialized && requireOnDeviceRecognition != privateMode
        requireOnDeviceRecognition = privateMode
        privacyModeInitialized = true
        if (!changed) return
        cancelVoiceCues()
        if (uiState.phase != VoiceConversationPhase.Off) {
            dispatch(VoiceConversationEvent.LifecycleStopped)
        }
    }

    fun onLifecycleResumed() {
        lifecycleResumed = true
        // The gate returns true when a permission grant was waiting for the screen to resume, so
        // the deferred start happens now.
        if (!closed && permissionStartGate.onLifecycleResumed()) {
            beginConversation()
        }
    }

    fun onLifecyclePaused() {
        // Pausing always ends the conversation unless it is Off, and silences cues, so nothing
        // listens or speaks in the background.
        lifecycleResumed = false
        cancelVoiceCues()
        if (uiState.phase != VoiceConversationPhase.Off) {
            dispatch(VoiceConversationEvent.LifecycleStopped)
        }
    }

    fun stopForLifecycle() {
        // Unlike pause, this also drops a pending permission request, so a later grant cannot
        // start a conversation.
        permissionStartGate.cancel()
        cancelVoiceCues()
        if (uiState.phase != VoiceConversationPhase.Off) {
            dispatch(VoiceConversationEvent.LifecycleStopped)
        }
    }

    override fun close() {
        if (closed) return
        // Dispatched before closed is set, because dispatch returns early once closed is true, and
        // the stop effects still need to run.
        dispatch(VoiceConversationEvent.LifecycleStopped)
        closed = true
        permissionStartGate.cancel()
        // Invalidates a start cue whose playback is in progress, so its onFinished returns early.
        cueGeneration += 1L
        startCuePending = false
        cuePlayer.close()
        reviewJob?.cancel()
        retryJob?.cancel()
        bargeInRetryJob?.cancel()
        bargeInStartAfterReleaseJob?.cancel()
        voiceActivityStartJob?.cancel()
        listeningAfterAudioReleaseJob?.cancel()
        sendStartWatchdogJob?.cancel()
        speechStartWatchdogJob?.cancel()
        speechCompletionWatchdogJob?.cancel()
        shutdownPlatform()
    }

    private companion object {
        const val REVIEW_WINDOW_MILLIS = 0L
        const val DEFAULT_RECOGNITION_RETRY_MILLIS = 500L
        const val MIN_BARGE_IN_RETRY_MILLIS = 350L
        const val MAX_BARGE_IN_RETRY_MILLIS = 5_000L
        const val BARGE_IN_FINAL_GRACE_MILLIS = 700L
        const val MAX_CONTROLLER_SPEECH_BATCH_CHARS = 1_600
        const val SEND_START_TIMEOUT_MILLIS = 15_000L
        const val SPEECH_OUTPUT_TAIL_MILLIS = 180L
        const val AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS = 40L
        const val AUDIO_PATH_RELEASE_MILLIS = 120L
        const val AUDIO_PATH_RELEASE_WATCHDOG_MILLIS = 900L
    }

    private fun beginConversation() {
        // A null cue means the current phase does not allow a start, so nothing happens. The
        // conversation itself starts only after the cue finishes, through Toggle.
        val cue = voiceConversationStartCue(
            explicitUserRequest = true,
            currentPhase = uiState.phase
        ) ?: return
        if (closed || !lifecycleResumed || startCuePending) return

        startCuePending = true
        val generation = ++cueGeneration
        cuePlayer.play(
            cue = cue,
            lifecycleResumed = { lifecycleResumed && !closed },
            microphoneActive = { isConversationMicrophoneActive() },
            appAudioBusy = { isConversationAudioBusy() },
            onFinished = {
                if (closed || cueGeneration != generation) return@play
                startCuePending = false
                if (lifecycleResumed &&
                    voiceConversationStartCue(
                        explicitUserRequest = true,
                        currentPhase = uiState.phase
                    ) != null
                ) {
                    dispatch(VoiceConversationEvent.Toggle)
                }
            }
        )
    }

    /**
     * Applies one event. The new state is stored first, watchdogs that no longer fit the phase are
     * cancelled, effects run in order, then the review timer and the terminal cue. Effects can
     * dispatch again, as PreparePlatform does, so later code reads the newest state.
     */
    private fun dispatch(event: VoiceConversationEvent) {
        if (closed) return
        val before = uiState.generation
        val transition = reduceVoiceConversation(uiState, event)
        uiState = transition.state
        val cue = voiceConversationTerminalCue(event, uiState.phase)
        // A new generation means a new turn or session, so any buffered or ongoing reply speech
        // from the old one is dropped.
        if (uiState.generation != before) {
            resetReplySpeech()
        }
        // Each watchdog lives only in the phase it guards. For example, the completion watchdog is
        // cancelled as soon as the phase leaves Speaking.
        if (uiState.phase != VoiceConversationPhase.Reviewing ||
            !uiState.autoSendArmed
        ) {
            reviewJob?.cancel()
            reviewJob = null
        }
        if (uiState.phase != VoiceConversationPhase.Waiting) {
            sendStartWatchdogJob?.cancel()
            sendStartWatchdogJob = null
        }
        if (uiState.phase != VoiceConversationPhase.Waiting ||
            !uiState.speechPending
        ) {
            speechStartWatchdogJob?.cancel()
            speechStartWatchdogJob = null
        }
        if (uiState.phase != VoiceConversationPhase.Speaking) {
            speechCompletionWatchdogJob?.cancel()
            speechCompletionWatchdogJob = null
        }
        transition.effects.forEach(::runEffect)
        scheduleReviewTimeoutIfNeeded()
        // Terminal cue is chosen from the event and the phase after reduction, and played after
        // the effects, so the stop actions have already run.
        if (cue != null) playConversationTerminalCue(cue)
    }

    private fun playConversationTerminalCue(cue: VoiceRecognitionCue) {
        // A terminal cue replaces any pending start cue, so that cue's onFinished can no longer
        // toggle.
        cueGeneration += 1L
        startCuePending = false
        cuePlayer.play(
            cue = cue,
            lifecycleResumed = { lifecycleResumed && !closed },
            microphoneActive = { isConversationMicrophoneActive() },
            appAudioBusy = { isConversationAudioBusy() },
            delayBeforePlayMillis = 50L
        )
    }

    private fun cancelVoiceCues() {
        cueGeneration += 1L
        startCuePending = false
        cuePlayer.stop()
    }

    /**
     * Cue playback gets these as live checks, so it can react to the microphone or speech output
     * being in use.
     */
    private fun isConversationMicrophoneActive(): Boolean =
        uiState.listening ||
            bargeInRecognitionActive ||
            voiceActivityMonitoringActive

    private fun isConversationAudioBusy(): Boolean =
        speechRequestActive || speechRequestStarted

    private fun runEffect(effect: VoiceConversationEffect) {
        when (effect) {
            VoiceConversationEffect.PreparePlatform -> {
                ensurePlatform()
                // The platform is built synchronously, so PlatformReady can be reported right
                // after.
                dispatch(VoiceConversationEvent.PlatformReady)
            }
            VoiceConversationEffect.SpeakGreeting -> speakStartupGreeting()
            VoiceConversationEffect.StartListening -> startListening()
            VoiceConversationEffect.StartListeningAfterAudioRelease ->
                scheduleListeningAfterAudioRelease()
            VoiceConversationEffect.StopListening -> {
                retryJob?.cancel()
                stopBargeInMonitoring(cancelRecognizer = false)
                stopVoiceActivityMonitoring()
                recognitionEngine?.cancel()
                voiceLevel.floatValue = 0f
            }
            VoiceConversationEffect.StopSpeechOutput -> {
                cancelSpeechWatchdogs()
                speaker?.stop()
            }
            VoiceConversationEffect.StopAssistantResponse ->
                onStopAssistantResponse()
            VoiceConversationEffect.ShutdownPlatform -> shutdownPlatform()
            is VoiceConversationEffect.SendTranscript -> {
                // If the owner rejects the final transcript, the state goes back to Reviewing with
                // auto-send off and an error text, so the user can edit and send by hand.
                val accepted = beginAwaitingResponse(effect.text)
                if (!accepted) {
                    uiState = uiState.copy(
                        phase = VoiceConversationPhase.Reviewing,
                        autoSendArmed = false,
                        errorMessage = "Не удалось отправить фразу"
                    )
                }
            }
            is VoiceConversationEffect.SpeakReply ->
                speakReplySegment(effect.text, uiState.generation)
            VoiceConversationEffect.ScheduleRecognitionRetry ->
                scheduleRecognitionRetry()
        }
    }

    /**
     * Objects are built once and reused. Each call rebinds their callbacks to the given
     * generation, so events from an older turn fail the generation check.
     */
    private fun ensurePlatform(callbackGeneration: Long = uiState.generation) {
        if (recognitionEngine == null) {
            recognitionEngine = AndroidVoiceRecognitionEngine(
                context = appContext,
                callbacks = voiceRecognitionCallbacks(callbackGeneration)
            )
        } else {
            recognitionEngine?.updateCallbacks(voiceRecognitionCallbacks(callbackGeneration))
        }

        if (speaker == null) {
            speaker = AndroidVoiceConversationSpeaker(
                context = appContext,
                callbacks = voiceSpeechCallbacks(callbackGeneration)
            )
        } else {
            speaker?.updateCallbacks(voiceSpeechCallbacks(callbackGeneration))
        }
        speaker?.prepare()
    }

    internal fun startListening() {
        val generation = uiState.generation
        // The monitor still holds the microphone. It is stopped with a release wait, and a 900 ms
        // fallback job is started. If onReleased arrives first, it relaunches the start with the
        // 40 ms settle delay instead.
        if (voiceActivityMonitoringActive) {
            stopVoiceActivityMonitoring(awaitRelease = true)
            listeningAfterAudioReleaseGeneration = generation
            launchListeningAfterAudioRelease(
                generation = generation,
                delayMillis = AUDIO_PATH_RELEASE_WATCHDOG_MILLIS
            )
            return
        }
        // A previous monitor stop has not been released yet, so the recognizer start waits the
        // same way.
        if (pendingVoiceActivityReleaseToken != null) {
            listeningAfterAudioReleaseGeneration = generation
            launchListeningAfterAudioRelease(
                generation = generation,
                delayMillis = AUDIO_PATH_RELEASE_WATCHDOG_MILLIS
            )
            return
        }
        listeningAfterAudioReleaseJob?.cancel()
        listeningAfterAudioReleaseJob = null
        listeningAfterAudioReleaseGeneration = null
        // The prefix is handed to the recognizer once and cleared here, so a later start cannot
        // reuse old audio.
        val prefix = pendingVoiceActivityPcmPrefix
        pendingVoiceActivityPcmPrefix = null
        stopBargeInMonitoring(cancelRecognizer = false)
        stopVoiceActivityMonitoring()
        ensurePlatform(callbackGeneration = generation)
        // A small nonzero level shows that the microphone is on before the first level callback
        // arrives.
        voiceLevel.floatValue = 0.1f
        recognitionEngine?.start(
            requireOnDevice = requireOnDeviceRecognition,
            initialPcmPrefix = prefix
        )
    }

    private fun scheduleRecognitionRetry() {
        retryJob?.cancel()
        val callbackGeneration = uiState.generation
        // With an error shown, the recognizer's own suggested delay is used. Otherwise, for
        // example after an empty result, the retry waits the default 500 ms.
        val waitMillis = if (uiState.errorMessage != null) {
            lastRecognitionRetryDelayMillis
        } else {
            DEFAULT_RECOGNITION_RETRY_MILLIS
        }
        retryJob = scope.launch {
            delay(waitMillis)
            // The retry starts only if the same turn is still in Listening. A toggle or a new turn
            // in between discards it.
            if (!closed &&
                uiState.generation == callbackGeneration &&
                uiState.phase == VoiceConversationPhase.Listening
            ) {
                startListening()
            }
        }
    }

    internal fun startBargeInMonitoring() {
        if (closed || !lifecycleResumed) return
        // Barge-in recognition runs only in phases and speech states that
        // shouldMonitorVoiceBargeIn allows. The flags are cleared so that a previous session's
        // peak or acceptance does not carry over.
        if (!shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)) return
        val generation = uiState.generation
        bargeInRetryJob?.cancel()
        bargeInRetryJob = null
        ensurePlatform(callbackGeneration = generation)
        bargeInRecognitionActive = true
        bargeInAccepted = false
        bargeInSpeechDetected = false
        bargeInPeakLevel = 0f
        recognitionEngine?.start(
            requireOnDevice = requireOnDeviceRecognition,
            bargeInMode = true
        )
    }

    /**
     * Marks barge-in inactive during the wait, so the UI and cue checks do not see the microphone
     * as busy. After the delay it restarts only if the same generation still allows barge-in.
     */
    private fun scheduleBargeInRetry(delayMillis: Long) {
        val callbackGeneration = uiState.generation
        bargeInRecognitionActive = false
        bargeInAccepted = false
        bargeInSpeechDetected = false
        bargeInPeakLevel = 0f
        bargeInRetryJob?.cancel()
        bargeInRetryJob = scope.launch {
            delay(delayMillis)
            if (!closed &&
                lifecycleResumed &&
                uiState.generation == callbackGeneration &&
                shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)
            ) {
                ensurePlatform(callbackGeneration = callbackGeneration)
                bargeInRecognitionActive = true
                recognitionEngine?.start(
                    requireOnDevice = requireOnDeviceRecognition,
                    bargeInMode = true
                )
            }
        }
    }

    private fun prepareVoiceActivityMonitoring(generation: Long) {
        if (closed ||
            !lifecycleResumed ||
            !shouldMonitorVoiceActivity(
                phase = uiState.phase,
                speechRequestActive = speechRequestActive,
                assistantAudioAudible = speechRequestStarted
            ) ||
            voiceActivityMonitoringActive
        ) return
        if (voiceActivityStartJob?.isActive == true) return

        stopBargeInMonitoring(cancelRecognizer = true)
        if (pendingVoiceActivityReleaseToken != null) {
            voiceActivityStartAfterReleaseGeneration = generation
            launchVoiceActivityMonitoring(
                generation = generation,
                delayMillis = AUDIO_PATH_RELEASE_WATCHDOG_MILLIS
            )
            return
        }
        launchVoiceActivityMonitoring(
            generation = generation,
            delayMillis = AUDIO_PATH_RELEASE_MILLIS
        )
    }

    /**
     * Replaces any pending start. After the delay, every condition is checked again, because the
     * phase, lifecycle or speech state may have changed.
     */
    private fun launchVoiceActivityMonitoring(generation: Long, delayMillis: Long) {
        voiceActivityStartJob?.cancel()
        voiceActivityStartJob = scope.launch {
            delay(delayMillis)
            if (!closed &&
                lifecycleResumed &&
                uiState.generation == generation &&
                shouldMonitorVoiceActivity(
                    phase = uiState.phase,
                    speechRequestActive = speechRequestActive,
                    assistantAudioAudible = speechRequestStarted
                ) &&
                !voiceActivityMonitoringActive
            ) {
                ensureVoiceActivityMonitor(generation)
                // A fresh random token identifies this monitor session, so callbacks and stop
                // notices from earlier sessions can be told apart.
                // The monitor numbers its captures itself; its callbacks carry the token it returns.
                val token = voiceActivityMonitor?.start() ?: Random.nextLong()
                activeVoiceActivityToken = token
                voiceActivityMonitoringActive = true
            }
            // Cleared on every path after the delay, so a finished job does not block the isActive
            // check in prepareVoiceActivityMonitoring.
            voiceActivityStartJob = null
        }
    }

    internal fun ensureVoiceActivityMonitor(generation: Long) {
        // A new callback set is bound to the given generation each time and installed on the
        // reused monitor, replacing the previous set.
        val callbacks = VoiceActivityCallbacks(
            onLevel = { level ->
                if (acceptsCallbackGeneration(generation) && voiceActivityMonitoringActive) {
                    voiceLevel.floatValue = level
                }
            },
            onVoiceDetected = { token, _ ->
                if (!acceptsCallbackGeneration(generation) ||
                    !voiceActivityMonitoringActive ||
                    activeVoiceActivityToken != token ||
                    !shouldMonitorVoiceActivity(
                        phase = uiState.phase,
                        speechRequestActive = speechRequestActive,
                        assistantAudioAudible = speechRequestStarted
                    )
                ) return@VoiceActivityCallbacks
                if (shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)) {
                    startGapBargeInAfterAudioRelease(generation)
                    voiceLevel.floatValue = 0f
                    return@VoiceActivityCallbacks
                }
                voiceActivityMonitoringActive = false
                activeVoiceActivityToken = null
                pendingVoiceActivityReleaseToken = null
                pendingVoiceActivityPcmPrefix = null
                voiceActivityMonitor?.stop()
                voiceLevel.floatValue = 0f
            },
            onReleased = { token ->
                if (pendingVoiceActivityReleaseToken != token) return@VoiceActivityCallbacks
                pendingVoiceActivityReleaseToken = null
                val listeningGeneration = listeningAfterAudioReleaseGeneration
                if (listeningGeneration != null) {
                    launchListeningAfterAudioRelease(
                        generation = listeningGeneration,
                        delayMillis = AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS
                    )
                    return@VoiceActivityCallbacks
                }
                voiceActivityStartAfterReleaseGeneration?.let { pendingGeneration ->
                    launchVoiceActivityMonitoring(
                        generation = pendingGeneration,
                        delayMillis = AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS
                    )
                    return@VoiceActivityCallbacks
                }
                bargeInStartAfterReleaseGeneration?.let { pendingGeneration ->
                    launchBargeInAfterAudioRelease(
                        generation = pendingGeneration,
                        delayMillis = AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS
                    )
                }
            },
            onUnavailable = {
                if (!acceptsCallbackGeneration(generation)) return@VoiceActivityCallbacks
                voiceActivityMonitoringActive = false
                activeVoiceActivityToken = null
                voiceLevel.floatValue = 0f
            }
        )
        if (voiceActivityMonitor == null) {
            voiceActivityMonitor = AndroidVoiceActivityMonitor(
                context = appContext,
                callbacks = callbacks
            )
        } else {
            voiceActivityMonitor?.updateCallbacks(callbacks)
        }
    }

    /**
     * With awaitRelease, the session token is kept as pending so the follow-up start can wait for
     * onReleased. Without it, all pending release work is dropped.
     */
    private fun stopVoiceActivityMonitoring(awaitRelease: Boolean = false) {
        voiceActivityStartJob?.cancel()
        voiceActivityStartJob = null
        val wasActive = voiceActivityMonitoringActive
        val token = activeVoiceActivityToken
        voiceActivityMonitoringActive = false
        activeVoiceActivityToken = null
        voiceActivityStartAfterReleaseGeneration = null
        // If no session was active there is nothing to release, so an already pending token is
        // left in place.
        if (awaitRelease && token != null) {
            pendingVoiceActivityReleaseToken = token
        } else if (!awaitRelease) {
            pendingVoiceActivityReleaseToken = null
            pendingVoiceActivityPcmPrefix = null
            listeningAfterAudioReleaseGeneration = null
        }
        if (wasActive) {
            voiceActivityMonitor?.stop()
        }
    }

    private fun scheduleListeningAfterAudioRelease() {
        val generation = uiState.generation
        listeningAfterAudioReleaseGeneration = generation
        launchListeningAfterAudioRelease(
            generation = generation,
            delayMillis = if (pendingVoiceActivityReleaseToken != null) {
                AUDIO_PATH_RELEASE_WATCHDOG_MILLIS
            } else {
                AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS
            }
        )
    }

    private fun launchListeningAfterAudioRelease(
        generation: Long,
        delayMillis: Long,
        expectedReleaseToken: Long? = pendingVoiceActivityReleaseToken
    ) {
        listeningAfterAudioReleaseJob?.cancel()
        listeningAfterAudioReleaseJob = scope.launch {
            delay(delayMillis)
            if (closed ||
                !lifecycleResumed ||
                listeningAfterAudioReleaseGeneration != generation ||
                uiState.generation != generation ||
                uiState.phase != VoiceConversationPhase.Listening
            ) return@launch
            // If the awaited token is still pending when the fallback fires, the release is
            // treated as lost and cleared. If the pending token changed, this job stands aside and
            // starts nothing.
            if (expectedReleaseToken != null &&
                pendingVoiceActivityReleaseToken == expectedReleaseToken
            ) {
                pendingVoiceActivityReleaseToken = null
            } else if (expectedReleaseToken != null) {
                return@launch
            }
            listeningAfterAudioReleaseGeneration = null
            listeningAfterAudioReleaseJob = null
            startListening()
        }
    }

    private fun startGapBargeInAfterAudioRelease(generation: Long) {
        // Same handoff as listening: stop the monitor with a release wait, then start barge-in
        // recognition after the release or after the fallback delay.
        if (!shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)) return
        bargeInStartAfterReleaseGeneration = generation
        stopVoiceActivityMonitoring(awaitRelease = true)
        launchBargeInAfterAudioRelease(
            generation = generation,
            delayMillis = if (pendingVoiceActivityReleaseToken != null) {
                AUDIO_PATH_RELEASE_WATCHDOG_MILLIS
            } else {
                AUDIO_PATH_SETTLE_AFTER_RELEASE_MILLIS
            }
        )
    }

    private fun launchBargeInAfterAudioRelease(generation: Long, delayMillis: Long) {
        bargeInStartAfterReleaseJob?.cancel()
        bargeInStartAfterReleaseJob = scope.launch {
            delay(delayMillis)
            // Checks both the stored target generation and the live one. A barge-in stop clears
            // the stored value, which cancels a start that is already waiting.
            if (!closed &&
                lifecycleResumed &&
                bargeInStartAfterReleaseGeneration == generation &&
                uiState.generation == generation &&
                shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)
            ) {
                bargeInStartAfterReleaseGeneration = null
                bargeInStartAfterReleaseJob = null
                startBargeInMonitoring()
            }
        }
    }

    /**
     * Cancels every pending barge-in start or retry and clears its flags. The recognizer itself is
     * cancelled only when asked and only if barge-in had it running.
     */
    private fun stopBargeInMonitoring(cancelRecognizer: Boolean) {
        bargeInRetryJob?.cancel()
        bargeInRetryJob = null
        bargeInStartAfterReleaseJob?.cancel()
        bargeInStartAfterReleaseJob = null
        bargeInStartAfterReleaseGeneration = null
        val wasActive = bargeInRecognitionActive
        bargeInRecognitionActive = false
        bargeInAccepted = false
        bargeInSpeechDetected = false
        bargeInPeakLevel = 0f
        if (cancelRecognizer && wasActive) {
            recognitionEngine?.cancel()
        }
    }

    private fun acceptVoiceBargeIn(): Boolean {
        // Accepting only applies while barge-in recognition is running in a phase that permits it.
        // The reply buffer is cleared before dispatch, so no further batches are spoken.
        if (!bargeInRecognitionActive ||
            !shouldMonitorVoiceBargeIn(uiState.phase, speechRequestStarted)
        ) return false
        bargeInRetryJob?.cancel()
        bargeInRetryJob = null
        bargeInAccepted = true
        resetReplySpeech()
        dispatch(VoiceConversationEvent.VoiceBargeInStarted)
        // Returns whether the reducer moved to Listening for the user's words.
        return uiState.phase == VoiceConversationPhase.Listening
    }

    private fun scheduleReviewTimeoutIfNeeded() {
        if (uiState.phase != VoiceConversationPhase.Reviewing || !uiState.autoSendArmed) {
            return
        }
        // An armed timer that is still running is kept, so repeated dispatches in Reviewing do not
        // push the deadline back.
        if (reviewJob?.isActive == true) return

        val generation = uiState.generation
        val transcript = uiState.reviewTranscript
        reviewJob = scope.launch {
            delay(REVIEW_WINDOW_MILLIS)
            // Auto-send fires only if the draft is unchanged. An edit in between changes
            // reviewTranscript and cancels this send.
            if (!closed &&
                uiState.generation == generation &&
                uiState.phase == VoiceConversationPhase.Reviewing &&
                uiState.autoSendArmed &&
                uiState.reviewTranscript == transcript
            ) {
                dispatch(VoiceConversationEvent.ReviewTimeout)
            }
        }
    }

    private fun beginAwaitingResponse(transcript: String): Boolean {
        // State is captured before onSendTranscript runs. An error or assistant message that the
        // owner produces inside that call then counts as new.
        resetReplySpeech()
        baselineAssistantIds = currentAssistantIds()
        sendStartedAtMillis = System.currentTimeMillis()
        errorAtSend = currentError()
        observedSending = false
        val accepted = onSendTranscript(transcript)
        // The watchdog is armed only for accepted sends. A rejected send leaves nothing pending.
        if (accepted) scheduleSendStartWatchdog()
        return accepted
    }

    private fun scheduleSendStartWatchdog() {
        sendStartWatchdogJob?.cancel()
        val generation = uiState.generation
        sendStartWatchdogJob = scope.launch {
            delay(SEND_START_TIMEOUT_MILLIS)
            // If no sending was observed within 15 s while still Waiting in the same generation,
            // the turn fails with a connection message.
            if (!closed &&
                uiState.generation == generation &&
                uiState.phase == VoiceConversationPhase.Waiting &&
                !observedSending
            ) {
                dispatch(
                    VoiceConversationEvent.FatalError(
                        "Не удалось начать ответ. Проверьте соединение и попробуйте ещё раз."
                    )
                )
            }
        }
    }

    private fun scheduleSpeechStartWatchdog(generation: Long, token: Long, timeoutMillis: Long) {
        speechStartWatchdogJob?.cancel()
        // Not armed if the batch has already been replaced or finished, or if speech no longer
        // owns the phase.
        if (uiState.generation != generation ||
            !speechRequestActive ||
            activeSpeechToken != token ||
            !voiceSpeechRequestOwnsCurrentPhase(
                phase = uiState.phase,
                speechPending = uiState.speechPending,
                startupGreetingActive = startupGreetingActive
            )
        ) return
        speechStartWatchdogJob = scope.launch {
            delay(timeoutMillis)
            // Fires only if the same batch never reported Speaking within the timeout, which
            // counts as a speech output failure.
            if (!closed &&
                uiState.generation == generation &&
                speechRequestActive &&
                !speechRequestStarted &&
                activeSpeechToken == token &&
                voiceSpeechRequestOwnsCurrentPhase(
                    phase = uiState.phase,
                    speechPending = uiState.speechPending,
                    startupGreetingActive = startupGreetingActive
                )
            ) {
                recoverFromSpeechOutputFailure()
            }
        }
    }

    private fun scheduleSpeechCompletionWatchdog(generation: Long, token: Long) {
        speechCompletionWatchdogJob?.cancel()
        if (!acceptsSpeechCallback(generation, token) ||
            !voiceSpeechCompletionMayBePending(
                phase = uiState.phase,
                startupGreetingActive = startupGreetingActive
            )
        ) return
        // The timeout grows with the batch length from voiceSpeechCompletionTimeoutMillis, and the
        // greeting has its own rule. This lets a long batch finish before the batch is judged
        // stuck.
        val segmentLength = activeSpeechBatchLength
        val timeoutMillis = voiceSpeechCompletionTimeoutMillis(
            textLength = segmentLength,
            startupGreeting = startupGreetingActive
        )
        speechCompletionWatchdogJob = scope.launch {
            delay(timeoutMillis)
            if (!closed &&
                acceptsSpeechCallback(generation, token) &&
                voiceSpeechCompletionMayBePending(
                    phase = uiState.phase,
                    startupGreetingActive = startupGreetingActive
                )
            ) {
                recoverFromSpeechOutputFailure()
            }
        }
    }

    private fun cancelSpeechWatchdogs() {
        speechStartWatchdogJob?.cancel()
        speechStartWatchdogJob = null
        speechCompletionWatchdogJob?.cancel()
        speechCompletionWatchdogJob = null
    }

    private fun acceptsCallbackGeneration(generation: Long): Boolean =
        shouldAcceptVoiceConversationCallback(
            callbackGeneration = generation,
            currentGeneration = uiState.generation,
            closed = closed
        )

    internal fun acceptsSpeechCallback(generation: Long, token: Long): Boolean =
        shouldAcceptVoiceSpeechCallback(
            callbackGeneration = generation,
            currentGeneration = uiState.generation,
            callbackToken = token,
            activeToken = activeSpeechToken,
            assigningToken = assigningSpeechToken,
            speechRequestActive = speechRequestActive,
            closed = closed
        )

    /**
     * In barge-in mode, statuses, partials and finals are held back from the reducer until the
     * user's speech has been accepted as a barge-in.
     */
    private fun voiceRecognitionCallbacks(generation: Long): VoiceRecognitionCallbacks =
        VoiceRecognitionCallbacks(
            onStatus = { status ->
                if (!acceptsCallbackGeneration(generation)) return@VoiceRecognitionCallbacks
                when (status) {
                    VoiceRecognitionStatus.Ready ->
                        if (!bargeInRecognitionActive) {
                            dispatch(VoiceConversationEvent.RecognitionReady)
                        }
                    VoiceRecognitionStatus.Listening ->
                        if (bargeInRecognitionActive) {
                            bargeInSpeechDetected = true
                        } else {
                            dispatch(VoiceConversationEvent.SpeechStarted)
                        }
                    // End of speech from an unaccepted barge-in session is ignored, so it cannot
                    // move the conversation on.
                    VoiceRecognitionStatus.Processing ->
                        if (!bargeInRecognitionActive || bargeInAccepted) {
                            dispatch(VoiceConversationEvent.SpeechEnded)
                        }
                    else -> Unit
                }
            },
            onPartial = { text ->
                if (!acceptsCallbackGeneration(generation)) return@VoiceRecognitionCallbacks
                if (bargeInRecognitionActive && !bargeInAccepted &&
                    shouldAcceptVoiceBargeIn(
                        transcript = text,
                        assistantSpeech = activeSpeechBatchText,
                        peakLevel = bargeInPeakLevel,
                        assistantSpeaking = speechRequestStarted && activeSpeechBatchText.isNotBlank()
                    )
                ) {
                    acceptVoiceBargeIn()
                }
                if (!bargeInRecognitionActive || bargeInAccepted) {
                    dispatch(VoiceConversationEvent.PartialTranscript(text))
                }
            },
            onFinal = { text ->
                if (!acceptsCallbackGeneration(generation)) return@VoiceRecognitionCallbacks
                if (bargeInRecognitionActive) {
                    if (!bargeInAccepted &&
                        shouldAcceptVoiceBargeIn(
                            transcript = text,
                            assistantSpeech = activeSpeechBatchText,
                            peakLevel = bargeInPeakLevel,
                            assistantSpeaking = speechRequestStarted && activeSpeechBatchText.isNotBlank()
                        )
                    ) {
                        acceptVoiceBargeIn()
                    }
                    // A final that was not accepted, likely the assistant's own audio, just ends
                    // barge-in for this gap and is not sent.
                    if (!bargeInAccepted) {
                        stopBargeInMonitoring(cancelRecognizer = false)
                        return@VoiceRecognitionCallbacks
                    }
                    // After acceptance the session becomes normal listening, so the flags are
                    // cleared before the final goes to the reducer.
                    bargeInRecognitionActive = false
                    bargeInAccepted = false
                    bargeInSpeechDetected = false
                    bargeInPeakLevel = 0f
                }
                dispatch(VoiceConversationEvent.FinalTranscript(text))
            },
            onLevel = { level ->
                if (!acceptsCallbackGeneration(generation)) return@VoiceRecognitionCallbacks
                if (bargeInRecognitionActive) {
                    // The running peak feeds the acceptance check. The UI level follows only after
                    // the barge-in is accepted.
                    bargeInPeakLevel = maxOf(bargeInPeakLevel, level)
                    if (bargeInAccepted) voiceLevel.floatValue = level
                } else if (uiState.listening) {
                    voiceLevel.floatValue = level
                }
            },
            onError = { message, policy ->
                if (!acceptsCallbackGeneration(generation)) return@VoiceRecognitionCallbacks
                lastRecognitionRetryDelayMillis = policy.retryDelayMillis
                if (bargeInRecognitionActive && !bargeInAccepted) {
                    if (policy.recoverable && shouldRearmVoiceBargeInInSameGap(message)) {
                        scheduleBargeInRetry(policy.retryDelayMillis)
                    } else if (policy.recoverable) {
                        stopBargeInMonitoring(cancelRecognizer = false)
                    } else {
                        stopBargeInMonitoring(cancelRecognizer = false)
                        dispatch(VoiceConversationEvent.FatalError(policy.userMessage))
                    }
                    return@VoiceRecognitionCallbacks
                }
                if (bargeInRecognitionActive) {
                    bargeInRecognitionActive = false
                    bargeInAccepted = false
                    bargeInSpeechDetected = false
                    bargeInPeakLevel = 0f
                }
                if (policy.recoverable) {
                    // A recoverable error becomes an event that may schedule a retry. A fatal one
                    // shows the policy's message.
                    dispatch(recoverableVoiceRecognitionEvent(message, policy))
                } else {
                    dispatch(VoiceConversationEvent.FatalError(policy.userMessage))
                }
            }
        )

    private fun pumpReplySpeech() {
        // Only one batch is with the speaker at a time. Completion of that batch calls this again
        // to send the next one.
        if (speechRequestActive) return
        // Queued segments are joined into one batch of at most 1600 characters.
        val speechBatch = pollVoiceSpeechBatch(
            pending = pendingSpeechSegments,
            maxChars = MAX_CONTROLLER_SPEECH_BATCH_CHARS
        )
        if (speechBatch != null) {
            speechRequestActive = true
            if (!speechSequenceStarted) {
                speechSequenceStarted = true
                // The first batch goes to the reducer as ReplyCompleted so the phase can change.
                // Later batches are spoken directly.
                dispatch(VoiceConversationEvent.ReplyCompleted(speechBatch))
            } else {
                speakReplySegment(speechBatch, uiState.generation)
            }
            return
        }
        if (!replyStreamComplete) return

        // The reply ended without any speakable text. Monitoring stops and ReplyWithoutSpeech is
        // sent, since no speech completion will follow.
        if (!speechSequenceStarted) {
            stopBargeInMonitoring(cancelRecognizer = true)
            stopVoiceActivityMonitoring()
            dispatch(VoiceConversationEvent.ReplyWithoutSpeech)
        } else {
            finishReplySpeechAfterTail(uiState.generation)
        }
    }

    private fun speakStartupGreeting() {
        // The greeting belongs only to the Preparing phase. It is marked as a speech request, so
        // its completion takes the greeting path instead of the reply path.
        if (closed || uiState.phase != VoiceConversationPhase.Preparing) return
        resetReplySpeech()
        val generation = uiState.generation
        startupGreetingActive = true
        speechRequestActive = true
        speakReplySegment("Привет", generation)
    }

    private fun onStartupGreetingCompleted(generation: Long, token: Long) {
        if (!startupGreetingActive ||
            !acceptsSpeechCallback(
                generation = generation,
                token = token
            )
        ) return
        cancelSpeechWatchdogs()
        activeSpeechToken = null
        activeSpeechBatchLength = 0
        activeSpeechBatchText = ""
        speechRequestActive = false
        speechRequestStarted = false
        startupGreetingActive = false
        // The speech state is cleared first. GreetingCompleted is sent only if the same generation
        // is still Preparing.
        if (!acceptsCallbackGeneration(generation) ||
            uiState.phase != VoiceConversationPhase.Preparing
        ) return
        dispatch(VoiceConversationEvent.GreetingCompleted)
    }

    internal fun recoverFromSpeechOutputFailure() {
        cancelSpeechWatchdogs()
        // The helper picks the recovery. A failed greeting counts as finished so the conversation
        // can go on, a failed reply becomes SpeechOutputFailed, and any other phase needs nothing.
        when (
            voiceSpeechFailureRecoveryEvent(
                phase = uiState.phase,
                startupGreetingActive = startupGreetingActive
            )
        ) {
            VoiceConversationEvent.GreetingCompleted -> {
                activeSpeechToken = null
                activeSpeechBatchLength = 0
                activeSpeechBatchText = ""
                speechRequestActive = false
                speechRequestStarted = false
                startupGreetingActive = false
                speaker?.stop()
                dispatch(VoiceConversationEvent.GreetingCompleted)
            }
            VoiceConversationEvent.SpeechOutputFailed -> {
                startupGreetingActive = false
                dispatch(VoiceConversationEvent.SpeechOutputFailed)
            }
            else -> Unit
        }
    }

    private fun speakReplySegment(text: String, generation: Long) {
        ensurePlatform(callbackGeneration = generation)
        // The previous batch's token is cleared first, so a late callback from it fails the token
        // check.
        speechRequestStarted = false
        activeSpeechToken = null
        activeSpeechBatchLength = text.length
        activeSpeechBatchText = text
        assigningSpeechToken = true
        // The finally block makes sure the assigning flag is cleared even if speak throws.
        val token = try {
            speaker?.speak(
                text = text,
                requireOnDevice = requireOnDeviceRecognition,
                preferredVoiceName = preferredVoiceName
            )
        } finally {
            assigningSpeechToken = false
        }
        // The token is stored only if the request was not ended during speak and the generation is
        // current. The watchdog is chosen by whether Speaking was already reported during the
        // call.
        if (token != null && speechRequestActive && acceptsCallbackGeneration(generation)) {
            activeSpeechToken = token
            if (speechRequestStarted) {
                scheduleSpeechCompletionWatchdog(
                    generation = generation,
                    token = token
                )
            } else {
                scheduleSpeechStartWatchdog(
                    generation = generation,
                    token = token,
                    timeoutMillis = voiceSpeechStartTimeoutMillis(startupGreetingActive)
                )
            }
        }
    }

    private fun onReplySpeechSegmentCompleted(generation: Long, token: Long) {
        if (!acceptsSpeechCallback(
                generation = generation,
                token = token
            )
        ) return
        cancelSpeechWatchdogs()
        activeSpeechToken = null
        activeSpeechBatchLength = 0
        speechRequestActive = false
        speechRequestStarted = false
        // More queued text is pumped right away. Otherwise the reply finishes only once the stream
        // is complete. While it is still streaming, the next observeChatState call starts the next
        // batch.
        if (pendingSpeechSegments.isNotEmpty()) {
            pumpReplySpeech()
        } else if (replyStreamComplete) {
            finishReplySpeechAfterTail(generation)
        }
    }

    private fun finishReplySpeechAfterTail(generation: Long) {
        scope.launch {
            // Waits 180 ms so the audio tail can play out. If a barge-in has heard speech but not
            // yet decided, a further 700 ms is given for its final, for 880 ms in total.
            delay(SPEECH_OUTPUT_TAIL_MILLIS)
            if (acceptsCallbackGeneration(generation) &&
                bargeInRecognitionActive &&
                bargeInSpeechDetected &&
                !bargeInAccepted
            ) {
                // Barge-in speech was detected; wait briefly for its final transcript.
                delay(BARGE_IN_FINAL_GRACE_MILLIS)
            }
            // Finishes only if nothing new was queued or started during the wait and the
            // generation is unchanged.
            if (acceptsCallbackGeneration(generation) &&
                replyStreamComplete &&
                !speechRequestActive &&
                pendingSpeechSegments.isEmpty()
            ) {
                // If Speaking was never reported, the state is first moved to Speaking, so
                // SpeechOutputCompleted applies.
                if (uiState.phase == VoiceConversationPhase.Waiting && uiState.speechPending) {
                    dispatch(VoiceConversationEvent.SpeechOutputStarted)
                }
                if (uiState.phase == VoiceConversationPhase.Speaking) {
                    stopBargeInMonitoring(cancelRecognizer = true)
                    dispatch(VoiceConversationEvent.SpeechOutputCompleted)
                }
            }
        }
    }

    private fun resetReplySpeech() {
        // Clears everything tied to the current reply, including its watchdogs. The next reply or
        // greeting then starts from an empty buffer with no token.
        replySpeechBuffer.reset()
        pendingSpeechSegments.clear()
        replySpeechMessageId = null
        replyStreamComplete = false
        speechRequestActive = false
        speechRequestStarted = false
        activeSpeechToken = null
        activeSpeechBatchLength = 0
        activeSpeechBatchText = ""
        assigningSpeechToken = false
        speechSequenceStarted = false
        startupGreetingActive = false
        cancelSpeechWatchdogs()
    }

    private fun voiceSpeechCallbacks(generation: Long): VoiceSpeechCallbacks =
        VoiceSpeechCallbacks(
            onStatus = { token, status ->
                if (!acceptsSpeechCallback(
                        generation = generation,
                        token = token
                    )
                ) return@VoiceSpeechCallbacks
                when (status) {
                    VoiceSpeechStatus.Initializing,
                    VoiceSpeechStatus.Idle -> Unit
                    // A new synthesis round restarts the wait for audible output. Any completion
                    // timer from before is dropped.
                    VoiceSpeechStatus.Synthesizing -> {
                        speechCompletionWatchdogJob?.cancel()
                        speechCompletionWatchdogJob = null
                        speechRequestStarted = false
                        scheduleSpeechStartWatchdog(
                            generation = generation,
                            token = token,
                            timeoutMillis = voiceSpeechStartTimeoutMillis(startupGreetingActive)
                        )
                    }
                    VoiceSpeechStatus.Speaking -> {
                        // If the user's barge-in was already accepted, new assistant audio is
                        // stopped at once.
                        if (!acceptsSpeechCallback(
                                generation = generation,
                                token = token
                            ) || bargeInAccepted
                        ) {
                            speaker?.stop()
                            return@VoiceSpeechCallbacks
                        }
                        if (shouldCancelGapRecognitionForSpeechStatus(status)) {
                            stopBargeInMonitoring(cancelRecognizer = true)
                        }
                        speechRequestStarted = true
                        speechStartWatchdogJob?.cancel()
                        speechStartWatchdogJob = null
                        // The state moves from Waiting to Speaking when the first reply audio
                        // starts. The greeting does not change the phase here.
                        if (!startupGreetingActive &&
                            uiState.phase == VoiceConversationPhase.Waiting &&
                            uiState.speechPending
                        ) {
                            dispatch(VoiceConversationEvent.SpeechOutputStarted)
                        }
                        scheduleSpeechCompletionWatchdog(generation, token)
                    }
                }
            },
            onCompleted = { token ->
                if (!acceptsSpeechCallback(
                        generation = generation,
                        token = token
                    )
                ) return@VoiceSpeechCallbacks
                if (startupGreetingActive) {
                    onStartupGreetingCompleted(generation, token)
                } else {
                    onReplySpeechSegmentCompleted(generation, token)
                }
            },
            onError = { token, _ ->
                if (!acceptsSpeechCallback(
                        generation = generation,
                        token = token
                    ) ||
                    !voiceSpeechRequestOwnsCurrentPhase(
                        phase = uiState.phase,
                        speechPending = uiState.speechPending,
                        startupGreetingActive = startupGreetingActive
                    )
                ) return@VoiceSpeechCallbacks
                recoverFromSpeechOutputFailure()
            }
        )

    private fun shutdownPlatform() {
        // Monitoring stops before the engines are closed and dropped. The next ensurePlatform then
        // builds fresh objects.
        stopBargeInMonitoring(cancelRecognizer = false)
        stopVoiceActivityMonitoring()
        recognitionEngine?.close()
        recognitionEngine = null
        voiceActivityMonitor?.close()
        voiceActivityMonitor = null
        speaker?.close()
        speaker = null
        cancelSpeechWatchdogs()
        voiceLevel.floatValue = 0f
    }
}
