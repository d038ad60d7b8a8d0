/*
 * Runs the voice conversation as a pure reducer. reduceVoiceConversation takes the current state
 * and one event, and returns the next state plus an ordered list of effects, such as starting
 * recognition, speaking a reply or shutting the platform down, for the caller to carry out.
 * Nothing here performs the effects itself. Each platform callback must come back in as an event,
 * and the returned state must be passed into the next call. Most events only count in certain
 * phases; in any other phase they return the state unchanged with no effects. Two helpers turn a
 * state into the status line and the main button's description.
 */
package com.fentatro.app.ui.chat

/**
 * Any event that does not fit the current phase returns VoiceConversationTransition(current), so
 * late or repeated callbacks leave the state as it is. Transitions that restart the session or
 * tear it down raise generation by one, for example from 7 to 8.
 */
fun reduceVoiceConversation(
    current: VoiceConversationState,
    event: VoiceConversationEvent,
): VoiceConversationTransition {
    return when (event) {
        VoiceConversationEvent.Toggle -> when (current.phase) {
            // Starting from Off or Error builds a new state instead of copying the old one. Every
            // field except phase and generation takes the constructor's defaults. For example,
            // generation 3 becomes 4 in Preparing.
            VoiceConversationPhase.Off,
            VoiceConversationPhase.Error,
            -> VoiceConversationTransition(
                state = VoiceConversationState(
                    phase = VoiceConversationPhase.Preparing,
                    generation = current.generation + 1,
                ),
                effects = listOf(VoiceConversationEffect.PreparePlatform),
            )
            // Toggling while a reply is pending interrupts it. The assistant response and any
            // speech are stopped before StartListening, and partial text, speechPending and
            // retryCount are reset for the new turn.
            VoiceConversationPhase.Waiting -> VoiceConversationTransition(
                state = current.copy(
                    phase = VoiceConversationPhase.Listening,
                    partialTranscript = "",
                    speechPending = false,
                    retryCount = 0,
                    generation = current.generation + 1,
                    errorMessage = null,
                ),
                effects = listOf(
                    VoiceConversationEffect.StopAssistantResponse,
                    VoiceConversationEffect.StopSpeechOutput,
                    VoiceConversationEffect.StartListening,
                ),
            )
            // This is the same reset as the Waiting branch, except that speech output is stopped
            // before the assistant response. StartListening stays last, after both stops.
            VoiceConversationPhase.Speaking -> VoiceConversationTransition(
                state = current.copy(
                    phase = VoiceConversationPhase.Listening,
                    partialTranscript = "",
                    speechPending = false,
                    retryCount = 0,
                    generation = current.generation + 1,
                    errorMessage = null,
                ),
                effects = listOf(
                    VoiceConversationEffect.StopSpeechOutput,
                    VoiceConversationEffect.StopAssistantResponse,
                    VoiceConversationEffect.StartListening,
                ),
            )
            else -> voiceConversationStopped(current)
        }

        // Leaving the lifecycle, and toggling in Preparing, Listening, Recognizing or Reviewing,
        // both end in voiceConversationStopped.
        VoiceConversationEvent.LifecycleStopped -> voiceConversationStopped(current)

        VoiceConversationEvent.PlatformReady -> {
            // PlatformReady only matters while Preparing. The phase stays Preparing until
            // GreetingCompleted, so the greeting is spoken before any listening starts.
            if (current.phase != VoiceConversationPhase.Preparing) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        partialTranscript = "",
                        retryCount = 0,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.SpeakGreeting),
                )
            }
        }

        VoiceConversationEvent.RecognitionReady -> {
            // This clears an error message left by a counted recognition retry once the recognizer
            // reports ready again. It has no effect outside Listening.
            if (current.phase == VoiceConversationPhase.Listening) {
                VoiceConversationTransition(current.copy(errorMessage = null))
            } else {
                VoiceConversationTransition(current)
            }
        }

        VoiceConversationEvent.GreetingCompleted -> {
            if (current.phase != VoiceConversationPhase.Preparing) {
                VoiceConversationTransition(current)
            } else {
                // The first listening turn uses StartListeningAfterAudioRelease and keeps the
                // generation that Toggle set.
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        retryCount = 0,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.StartListeningAfterAudioRelease),
                )
            }
        }

        VoiceConversationEvent.SpeechStarted -> {
            // A new utterance discards partial text left over from the previous one.
            if (current.phase == VoiceConversationPhase.Listening) {
                VoiceConversationTransition(
                    current.copy(
                        partialTranscript = "",
                        errorMessage = null,
                    ),
                )
            } else {
                VoiceConversationTransition(current)
            }
        }

        is VoiceConversationEvent.PartialTranscript -> {
            if (current.phase != VoiceConversationPhase.Listening) {
                VoiceConversationTransition(current)
            } else {
                // Each partial result replaces the previous one rather than adding to it, and it
                // is trimmed first.
                VoiceConversationTransition(
                    current.copy(partialTranscript = event.text.trim()),
                )
            }
        }

        VoiceConversationEvent.SpeechEnded -> {
            if (current.phase == VoiceConversationPhase.Listening) {
                // The partial transcript is kept here, but the Recognizing status text does not
                // show it.
                VoiceConversationTransition(current.copy(phase = VoiceConversationPhase.Recognizing))
            } else {
                VoiceConversationTransition(current)
            }
        }

        is VoiceConversationEvent.FinalTranscript -> {
            // The text is trimmed before any check. For example, "  hello " becomes "hello", while
            // text that is only whitespace is ignored in every phase. Accepted text goes straight
            // from Listening or Recognizing to Waiting and is sent. It is also kept in
            // reviewTranscript, and both retry counters are reset.
            val transcript = event.text.trim()
            when {
                transcript.isEmpty() -> VoiceConversationTransition(current)
                current.phase != VoiceConversationPhase.Listening &&
                    current.phase != VoiceConversationPhase.Recognizing ->
                    VoiceConversationTransition(current)
                else -> VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Waiting,
                        partialTranscript = "",
                        reviewTranscript = transcript,
                        speechPending = false,
                        autoSendArmed = false,
                        retryCount = 0,
                        transportRetryCount = 0,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.SendTranscript(transcript)),
                )
            }
        }

        is VoiceConversationEvent.DraftEdited -> {
            // Text identical to the current draft is ignored, so it does not disarm auto-send. Any
            // real edit replaces the draft and disarms it.
            if (current.phase != VoiceConversationPhase.Reviewing || event.text == current.reviewTranscript) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    current.copy(
                        reviewTranscript = event.text,
                        autoSendArmed = false,
                    ),
                )
            }
        }

        VoiceConversationEvent.ReviewInteraction -> {
            // Any interaction with the review disarms auto-send. After that, ReviewTimeout does
            // nothing.
            if (current.phase == VoiceConversationPhase.Reviewing && current.autoSendArmed) {
                VoiceConversationTransition(current.copy(autoSendArmed = false))
            } else {
                VoiceConversationTransition(current)
            }
        }

        VoiceConversationEvent.ReviewTimeout -> {
            // All three conditions must hold before the draft is sent. The trimmed text goes into
            // SendTranscript, while the stored reviewTranscript keeps its original spacing.
            if (
                current.phase != VoiceConversationPhase.Reviewing ||
                !current.autoSendArmed ||
                current.reviewTranscript.isBlank()
            ) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Waiting,
                        autoSendArmed = false,
                        errorMessage = null,
                    ),
                    effects = listOf(
                        VoiceConversationEffect.SendTranscript(current.reviewTranscript.trim()),
                    ),
                )
            }
        }

        VoiceConversationEvent.ManualSend -> {
            // Blank or whitespace-only drafts are ignored here, as they are in ReviewTimeout.
            if (current.phase != VoiceConversationPhase.Reviewing || current.reviewTranscript.isBlank()) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Waiting,
                        autoSendArmed = false,
                        errorMessage = null,
                    ),
                )
            }
        }

        is VoiceConversationEvent.ReplyCompleted -> {
            // The speechPending guard drops a second reply that arrives while one is already
            // queued for speech. A blank reply leaves the phase at Waiting.
            if (
                current.phase != VoiceConversationPhase.Waiting ||
                current.speechPending ||
                event.text.isBlank()
            ) {
                VoiceConversationTransition(current)
            } else {
                // The phase stays Waiting, with speechPending set, until SpeechOutputStarted moves
                // it to Speaking.
                VoiceConversationTransition(
                    state = current.copy(
                        reviewTranscript = "",
                        speechPending = true,
                        autoSendArmed = false,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.SpeakReply(event.text)),
                )
            }
        }

        VoiceConversationEvent.SpeechOutputStarted -> {
            // A start event is only accepted while a SpeakReply is pending, and accepting it
            // clears the flag.
            if (current.phase != VoiceConversationPhase.Waiting || !current.speechPending) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    current.copy(
                        phase = VoiceConversationPhase.Speaking,
                        speechPending = false,
                        errorMessage = null,
                    ),
                )
            }
        }

        VoiceConversationEvent.ReplyWithoutSpeech -> {
            // This is accepted in any Waiting state, even with speechPending set, and goes
            // straight back to listening.
            if (current.phase != VoiceConversationPhase.Waiting) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        reviewTranscript = "",
                        speechPending = false,
                        retryCount = 0,
                        generation = current.generation + 1,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.StartListening),
                )
            }
        }

        VoiceConversationEvent.SpeechOutputCompleted -> {
            // Finishing a spoken reply opens the next turn with a new generation. reviewTranscript
            // is not cleared here, unlike on failure or barge-in.
            if (current.phase != VoiceConversationPhase.Speaking) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        speechPending = false,
                        retryCount = 0,
                        generation = current.generation + 1,
                        errorMessage = null,
                    ),
                    effects = listOf(VoiceConversationEffect.StartListening),
                )
            }
        }

        VoiceConversationEvent.SpeechOutputFailed -> {
            // A speech failure while waiting or speaking drops the reply and listens again without
            // showing an error. Output is stopped before listening restarts.
            if (
                current.phase != VoiceConversationPhase.Waiting &&
                current.phase != VoiceConversationPhase.Speaking
            ) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        reviewTranscript = "",
                        speechPending = false,
                        autoSendArmed = false,
                        retryCount = 0,
                        generation = current.generation + 1,
                        errorMessage = null,
                    ),
                    effects = listOf(
                        VoiceConversationEffect.StopSpeechOutput,
                        VoiceConversationEffect.StartListening,
                    ),
                )
            }
        }

        VoiceConversationEvent.VoiceBargeInStarted -> {
            // This moves to Listening after stopping speech and the assistant response. It returns
            // no listening effect and keeps the same generation.
            if (
                current.phase != VoiceConversationPhase.Waiting &&
                current.phase != VoiceConversationPhase.Speaking
            ) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        reviewTranscript = "",
                        speechPending = false,
                        autoSendArmed = false,
                        retryCount = 0,
                        errorMessage = null,
                    ),
                    effects = listOf(
                        VoiceConversationEffect.StopSpeechOutput,
                        VoiceConversationEffect.StopAssistantResponse,
                    ),
                )
            }
        }

        VoiceConversationEvent.VoiceActivityBargeInStarted -> {
            // Unlike VoiceBargeInStarted, this stops only speech output, raises generation and
            // restarts listening after audio release.
            if (
                current.phase != VoiceConversationPhase.Waiting &&
                current.phase != VoiceConversationPhase.Speaking
            ) {
                VoiceConversationTransition(current)
            } else {
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        reviewTranscript = "",
                        speechPending = false,
                        autoSendArmed = false,
                        retryCount = 0,
                        generation = current.generation + 1,
                        errorMessage = null,
                    ),
                    effects = listOf(
                        VoiceConversationEffect.StopSpeechOutput,
                        VoiceConversationEffect.StartListeningAfterAudioRelease,
                    ),
                )
            }
        }

        is VoiceConversationEvent.RecoverableRecognitionError -> {
            // Transport and ordinary failures each get a single retry; continuous re-arming is not counted.
            val transportRetryAvailable = if (event.transportFailure) {
                // For a transport failure with transportRetryCount 0, one retry is allowed and the
                // count rises to 1. A second transport failure finds 1 < 1 false and goes to
                // Error.
                current.transportRetryCount < 1
            } else {
                // A continuous re-arm is always allowed. An ordinary failure is allowed once:
                // retryCount goes from 0 to 1, and the next failure goes to Error.
                event.rearmContinuously || current.retryCount < 1
            }
            // A retry also requires current.listening to be true. Otherwise, or once retries run
            // out, the error branch below is taken.
            if (current.listening && transportRetryAvailable) {
                // The phase stays Listening and ScheduleRecognitionRetry is requested. Counted
                // retries show event.message, while a continuous re-arm clears the message and
                // leaves retryCount unchanged.
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Listening,
                        partialTranscript = "",
                        speechPending = false,
                        retryCount = if (event.rearmContinuously) current.retryCount else current.retryCount + 1,
                        transportRetryCount = if (event.transportFailure) {
                            // The transport and ordinary counters advance independently. Both are
                            // reset only by an accepted FinalTranscript, and Toggle from Off or
                            // Error or a stop also starts with a new state.
                            current.transportRetryCount + 1
                        } else {
                            current.transportRetryCount
                        },
                        errorMessage = if (event.rearmContinuously) null else event.message,
                    ),
                    effects = listOf(VoiceConversationEffect.ScheduleRecognitionRetry),
                )
            } else {
                // When retries run out, the state moves to Error and recognition, speech and the
                // platform are stopped in that order. From Error, Toggle starts over from
                // Preparing.
                VoiceConversationTransition(
                    state = current.copy(
                        phase = VoiceConversationPhase.Error,
                        partialTranscript = "",
                        speechPending = false,
                        autoSendArmed = false,
                        generation = current.generation + 1,
                        errorMessage = event.message,
                    ),
                    effects = listOf(
                        VoiceConversationEffect.StopListening,
                        VoiceConversationEffect.StopSpeechOutput,
                        VoiceConversationEffect.ShutdownPlatform,
                    ),
                )
            }
        }

        is VoiceConversationEvent.FatalError -> VoiceConversationTransition(
            state = current.copy(
                phase = VoiceConversationPhase.Error,
                partialTranscript = "",
                speechPending = false,
                autoSendArmed = false,
                generation = current.generation + 1,
                errorMessage = event.message,
            ),
            effects = listOf(
                VoiceConversationEffect.StopListening,
                VoiceConversationEffect.StopSpeechOutput,
                VoiceConversationEffect.ShutdownPlatform,
            ),
        )
    }
}

/**
 * This builds a new state in the same way as Toggle from Off, keeping only generation plus one,
 * and tears down listening, speech and the platform in that order.
 */
private fun voiceConversationStopped(current: VoiceConversationState): VoiceConversationTransition =
    VoiceConversationTransition(
        state = VoiceConversationState(
            phase = VoiceConversationPhase.Off,
            generation = current.generation + 1,
        ),
        effects = listOf(
            VoiceConversationEffect.StopListening,
            VoiceConversationEffect.StopSpeechOutput,
            VoiceConversationEffect.ShutdownPlatform,
        ),
    )

/**
 * Each phase maps to a fixed user-facing status line, except Listening and Error, which include
 * state text.
 */
fun voiceConversationStatus(state: VoiceConversationState): String = when (state.phase) {
    VoiceConversationPhase.Off -> ""
    VoiceConversationPhase.Preparing -> "Готовлю голосовой диалог"
    // A blank partial gives the bare listening label. A partial such as "hello" is appended after
    // " · ".
    VoiceConversationPhase.Listening -> state.partialTranscript
        .takeIf { it.isNotBlank() }
        ?.let { "Слушаю · $it" }
        ?: "Слушаю"
    VoiceConversationPhase.Recognizing -> "Распознаю фразу"
    VoiceConversationPhase.Reviewing -> if (state.autoSendArmed) {
        "Фраза готова к отправке"
    } else {
        "Исправьте фразу и отправьте"
    }
    // This tells a reply already queued for speech (speechPending) apart from one still being
    // produced.
    VoiceConversationPhase.Waiting -> if (state.speechPending) {
        "Готовлю голосовой ответ"
    } else {
        "Ермолай отвечает"
    }
    VoiceConversationPhase.Speaking ->
        "Ермолай говорит · нажмите кнопку, чтобы перебить"
    // The error branches set errorMessage from the event, but a null message falls back to a
    // generic unavailable text.
    VoiceConversationPhase.Error ->
        state.errorMessage ?: "Голосовой диалог недоступен"
}

/**
 * This follows Toggle's branches. Off and Error start a conversation, Waiting and Speaking
 * interrupt the reply, and every other phase stops the conversation.
 */
fun voiceConversationActionDescription(state: VoiceConversationState): String = when (state.phase) {
    VoiceConversationPhase.Off,
    VoiceConversationPhase.Error,
    -> "Начать голосовой разговор"
    VoiceConversationPhase.Waiting,
    VoiceConversationPhase.Speaking,
    -> "Перебить Ермолая"
    else -> "Остановить голосовой разговор"
}
