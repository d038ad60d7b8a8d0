/*
 * Pure helpers for a voice conversation controller that turn the current phase, the greeting flag,
 * tokens and generations into yes/no decisions, events, timeouts or text batches, without holding
 * state of their own. Callback gating is layered: shouldFireVoiceSpeechCompletionTimeout builds on
 * shouldAcceptVoiceSpeechCallback, which builds on shouldAcceptVoiceConversationCallback, so a
 * closed controller or a stale generation rejects every speech callback. Reply lookup picks an
 * assistant message started by the current send, and the completed variant returns it only once
 * streaming has ended. Queued speech text is packed into chunks by pollVoiceSpeechBatch, and the
 * timeout helpers size the start and completion watchdogs for each chunk.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.domain.models.ChatMessage
import java.util.ArrayDeque

internal const val VOICE_CONVERSATION_STARTUP_GREETING = ""

private const val MAX_VOICE_SPEECH_COMPLETION_TIMEOUT_MILLIS = 300000L
private const val MIN_VOICE_SPEECH_COMPLETION_TIMEOUT_MILLIS = 45000L
/**
 * A reply whose createdAt is up to this many milliseconds before the send start still counts as
 * current.
 */
private const val VOICE_REPLY_CLOCK_TOLERANCE_MILLIS = 5000L
private const val VOICE_SPEECH_COMPLETION_MARGIN_MILLIS = 15000L
private const val VOICE_SPEECH_MILLIS_PER_CHARACTER = 120L
private const val VOICE_SPEECH_START_TIMEOUT_MILLIS = 30000L
private const val VOICE_STARTUP_GREETING_COMPLETION_TIMEOUT_MILLIS = 4000L
private const val VOICE_STARTUP_GREETING_START_TIMEOUT_MILLIS = 6000L

/**
 * && binds tighter than ||, so the first term is (greeting active and Preparing); Waiting counts
 * only while speech is still pending.
 */
internal fun voiceSpeechRequestOwnsCurrentPhase(
    phase: VoiceConversationPhase,
    speechPending: Boolean,
    startupGreetingActive: Boolean
): Boolean = startupGreetingActive && phase == VoiceConversationPhase.Preparing ||
    phase == VoiceConversationPhase.Speaking ||
    (phase == VoiceConversationPhase.Waiting && speechPending)

/**
 * Same cases as the ownership check except Waiting, because in Waiting no utterance has started
 * and so no completion can be due.
 */
internal fun voiceSpeechCompletionMayBePending(
    phase: VoiceConversationPhase,
    startupGreetingActive: Boolean
): Boolean = phase == VoiceConversationPhase.Speaking ||
    (startupGreetingActive && phase == VoiceConversationPhase.Preparing)

/**
 * Long? equality means two null tokens also count as a match.
 */
internal fun resolveVoiceListeningAfterAudioRelease(
    expectedReleaseToken: Long?,
    currentReleaseToken: Long?,
    listeningGeneration: Long?
): VoiceListeningAfterAudioReleaseResolution =
    if (expectedReleaseToken == currentReleaseToken) {
        // The release awaited is the current one, so listening may start and both pending fields
        // are cleared.
        VoiceListeningAfterAudioReleaseResolution(
            startListening = true,
            pendingReleaseToken = null,
            listeningGeneration = null
        )
    } else {
        // A newer release has replaced the awaited one, so wait for the current token and keep the
        // listening generation for later.
        VoiceListeningAfterAudioReleaseResolution(
            startListening = false,
            pendingReleaseToken = currentReleaseToken,
            listeningGeneration = listeningGeneration
        )
    }

/**
 * If the selected candidate is still streaming, this returns null even when an older finished
 * reply also matches, because selection happens before the streaming filter.
 */
internal fun findCompletedVoiceReply(
    messages: List<ChatMessage>,
    baselineAssistantIds: Set<String>,
    sendStartedAtMillis: Long
): ChatMessage? = findVoiceReplyCandidate(
    messages = messages,
    baselineAssistantIds = baselineAssistantIds,
    sendStartedAtMillis = sendStartedAtMillis
)?.takeIf { !it.streaming }

/**
 * With sendStartedAtMillis = 10000, a reply with createdAt 5000 passes and one with 4999 fails;
 * ids captured in the baseline set are always excluded.
 */
private fun isCurrentVoiceReply(
    message: ChatMessage,
    baselineAssistantIds: Set<String>,
    sendStartedAtMillis: Long
): Boolean = message.role == ChatMessage.Role.Assistant &&
    message.id !in baselineAssistantIds &&
    !message.isGeneratingMedia &&
    message.createdAt >= sendStartedAtMillis - VOICE_REPLY_CLOCK_TOLERANCE_MILLIS

/**
 * Возвращает ответ, начатый текущей голосовой отправкой: сначала ищется сообщение
 * с preferredMessageId, затем любое подходящее, начиная с самого нового.
 */
internal fun findVoiceReplyCandidate(
    messages: List<ChatMessage>,
    baselineAssistantIds: Set<String>,
    sendStartedAtMillis: Long,
    preferredMessageId: String? = null
): ChatMessage? {
    // asReversed is a view, so the last element of the list is checked first without copying.
    val reversedMessages = messages.asReversed()
    // The preferred id is tried first; if nothing matches it, the elvis falls back to the last
    // matching message of any id.
    return reversedMessages.firstOrNull { message ->
        message.id == preferredMessageId &&
            isCurrentVoiceReply(message, baselineAssistantIds, sendStartedAtMillis)
    } ?: reversedMessages.firstOrNull { message ->
        isCurrentVoiceReply(message, baselineAssistantIds, sendStartedAtMillis)
    }
}

/**
 * Only the Speaking phase has assistant audio that the toggle must stop explicitly.
 */
internal fun voiceToggleNeedsExplicitAssistantStop(
    phase: VoiceConversationPhase
): Boolean = phase == VoiceConversationPhase.Speaking

/**
 * While Speaking, monitoring runs only when assistant audio is not active; Waiting is always
 * monitored.
 */
internal fun shouldMonitorVoiceBargeIn(
    phase: VoiceConversationPhase,
    assistantAudioActive: Boolean = false
): Boolean = phase == VoiceConversationPhase.Waiting ||
    (phase == VoiceConversationPhase.Speaking && !assistantAudioActive)

internal fun shouldCancelGapRecognitionForSpeechStatus(
    status: VoiceSpeechStatus
): Boolean = status == VoiceSpeechStatus.Speaking

/**
 * Only silence and no-match errors rearm; every other error returns false.
 */
internal fun voiceRecognitionRearmsContinuously(error: VoiceRecognitionError): Boolean =
    error == VoiceRecognitionError.NoSpeech || error == VoiceRecognitionError.NoMatch

/**
 * «Тишина» и «нет совпадения» перезапускают распознавание непрерывно,
 * а ошибки сети и сервера отмечаются отдельным флагом.
 */
internal fun recoverableVoiceRecognitionEvent(
    error: VoiceRecognitionError,
    policy: VoiceRecognitionErrorPolicy
): VoiceConversationEvent.RecoverableRecognitionError =
    VoiceConversationEvent.RecoverableRecognitionError(
        message = policy.userMessage,
        rearmContinuously = voiceRecognitionRearmsContinuously(error),
        transportFailure = error == VoiceRecognitionError.Network ||
            error == VoiceRecognitionError.Server
    )

/**
 * The greeting case is checked first so a failed greeting in Preparing ends the greeting instead
 * of reporting an output failure; phases other than Waiting and Speaking yield null.
 */
internal fun voiceSpeechFailureRecoveryEvent(
    phase: VoiceConversationPhase,
    startupGreetingActive: Boolean
): VoiceConversationEvent? = when {
    startupGreetingActive && phase == VoiceConversationPhase.Preparing ->
        VoiceConversationEvent.GreetingCompleted
    phase == VoiceConversationPhase.Waiting || phase == VoiceConversationPhase.Speaking ->
        VoiceConversationEvent.SpeechOutputFailed
    else -> null
}

/**
 * Audible assistant audio disables monitoring in every phase; Waiting additionally needs an active
 * speech request.
 */
internal fun shouldMonitorVoiceActivity(
    phase: VoiceConversationPhase,
    speechRequestActive: Boolean,
    assistantAudioAudible: Boolean = false
): Boolean = !assistantAudioAudible &&
    (phase == VoiceConversationPhase.Speaking ||
        phase == VoiceConversationPhase.Waiting && speechRequestActive)


/**
 * Решает, считать ли распознанную фразу прерыванием ответа. Пока ассистент говорит, фразы,
 * совпадающие с озвучиваемым текстом, считаются эхом, а команды и короткие фразы требуют
 * заметного уровня сигнала.
 */
internal fun shouldAcceptVoiceBargeIn(
    transcript: String,
    assistantSpeech: String,
    peakLevel: Float,
    assistantSpeaking: Boolean
): Boolean {
    val candidate = normalizeVoiceBargeInText(transcript)
    if (candidate.isBlank()) return false
    // When the assistant is silent there is no echo to guard against, so any non-blank phrase
    // interrupts.
    if (!assistantSpeaking) return true
    val energy = peakLevel.coerceIn(0f, 1f)
    val isCommand = candidate in VoiceBargeInCommands
    // A known command needs a peak of at least 0.22 on the clamped 0..1 scale to interrupt.
    if (isCommand && energy >= 0.22f) return true

    val assistant = normalizeVoiceBargeInText(assistantSpeech)
    // With no assistant text to compare against, accept a peak of 0.18 or more, or a phrase of two
    // or more segments.
    if (assistant.isBlank()) return energy >= 0.18f || candidate.split(' ').size >= 2

    // Фраза целиком входит в озвучиваемый текст: вероятно, это эхо.
    if (candidate in assistant) return false

    val candidateWords = candidate.split(' ').filter { it.isNotBlank() }
    val assistantWords = assistant.split(' ').filter { it.isNotBlank() }.toSet()
    // Share of candidate words also spoken by the assistant, for example 2 of 3 gives 0.67, which
    // is below the 0.75 echo limit.
    val overlap = candidateWords.count { it in assistantWords }.toFloat() / candidateWords.size.coerceAtLeast(1)
    // A single word is echo if the assistant says it at all; longer phrases need at least 75
    // percent overlap.
    val likelyAssistantEcho = if (candidateWords.size == 1) candidateWords.first() in assistantWords else overlap >= 0.75f
    if (likelyAssistantEcho) return false
    // A non-echo phrase still needs a peak of 0.22 or at least two words, so a quiet single word
    // is rejected.
    return energy >= 0.22f || candidateWords.size >= 2
}

private val VoiceBargeInSeparators = Regex("")
private val VoiceBargeInWhitespace = Regex("")
private val VoiceBargeInCommands = setOf(
    "", "", "", "", "", "", "", ""
)

/**
 * Transcript and assistant text pass through the same normalization, so the containment and
 * word-set checks compare like with like.
 */
private fun normalizeVoiceBargeInText(value: String): String = value
    .lowercase()
    .replace(VoiceBargeInSeparators, " ")
    .trim()
    .replace(VoiceBargeInWhitespace, " ")

/**
 * The when is exhaustive, and several errors share one user message.
 */
internal fun voiceSpeechErrorMessage(error: VoiceSpeechError): String = when (error) {
    VoiceSpeechError.EmptyText -> "В ответе пока нечего озвучивать"
    VoiceSpeechError.LanguageUnavailable -> "Русская озвучка недоступна на устройстве"
    VoiceSpeechError.OnDeviceVoiceUnavailable -> "Для приватного чата нужен локальный русский голос Android"
    VoiceSpeechError.AudioFocusDenied,
    VoiceSpeechError.AudioFocusLost -> "Озвучивание прервано другим звуком"
    VoiceSpeechError.Network,
    VoiceSpeechError.NetworkTimeout,
    VoiceSpeechError.ServiceUnavailable -> "Сеть прервала озвучивание. Проверьте соединение и попробуйте ещё раз"
    VoiceSpeechError.InitializationFailed,
    VoiceSpeechError.SynthesisFailed -> "Не удалось включить озвучивание"
}

/**
 * Until a token is stored, callbacks are accepted only while assigningToken is set; once one is
 * stored, the callback token must equal it.
 */
internal fun shouldAcceptVoiceSpeechCallback(
    callbackGeneration: Long,
    currentGeneration: Long,
    callbackToken: Long,
    activeToken: Long?,
    assigningToken: Boolean,
    speechRequestActive: Boolean,
    closed: Boolean
): Boolean = shouldAcceptVoiceConversationCallback(
    callbackGeneration = callbackGeneration,
    currentGeneration = currentGeneration,
    closed = closed
) &&
    speechRequestActive &&
    ((activeToken != null && activeToken == callbackToken) || (activeToken == null && assigningToken))

/**
 * Проверяет таймер конкретной активной очереди. В отличие от общего callback не принимает
 * совпадение во время назначения токена и требует совпадения поколения, токена и длины пакета.
 */
internal fun shouldFireVoiceSpeechCompletionTimeout(
    callbackGeneration: Long,
    currentGeneration: Long,
    expectedToken: Long,
    activeToken: Long?,
    expectedBatchLength: Int,
    activeBatchLength: Int,
    speechRequestActive: Boolean,
    closed: Boolean
): Boolean = shouldAcceptVoiceSpeechCallback(
        callbackGeneration = callbackGeneration,
        currentGeneration = currentGeneration,
        callbackToken = expectedToken,
        activeToken = activeToken,
        assigningToken = false,
        speechRequestActive = speechRequestActive,
        closed = closed
    ) && expectedBatchLength == activeBatchLength

/** Резервное окно растёт с длиной текста и ограничено снизу и сверху. */
internal fun voiceSpeechCompletionTimeoutMillis(textLength: Int, startupGreeting: Boolean = false): Long =
    if (startupGreeting) {
        // The greeting uses a fixed 4000 ms; otherwise 15000 + 120 per character, clamped, so 100
        // chars gives 27000, raised to 45000, 2000 gives 255000, and 2500 gives 315000, cut to
        // 300000.
        VOICE_STARTUP_GREETING_COMPLETION_TIMEOUT_MILLIS
    } else {
        (
            VOICE_SPEECH_COMPLETION_MARGIN_MILLIS +
                textLength.coerceAtLeast(0) * VOICE_SPEECH_MILLIS_PER_CHARACTER
            ).coerceIn(
                MIN_VOICE_SPEECH_COMPLETION_TIMEOUT_MILLIS,
                MAX_VOICE_SPEECH_COMPLETION_TIMEOUT_MILLIS
            )
    }

/**
 * Берёт из очереди следующий фрагмент для озвучивания: слишком длинная строка режется,
 * а короткие склеиваются через пробел, пока помещаются в лимит.
 */
internal fun pollVoiceSpeechBatch(pending: ArrayDeque<String>, maxChars: Int): String? {
    // Blank leading entries are dropped first, so an all-blank queue returns null.
    require(maxChars > 0)
    while (pending.firstOrNull()?.isBlank() == true) pending.pollFirst()
    val first = pending.pollFirst() ?: return null
    val cleanFirst = first.trim()
    // Example with maxChars 10 and "hello world again": the only space at or before index 10 is at
    // 5, below the minimum of 6, so it returns "hello worl" and queues "d again".
    if (cleanFirst.length > maxChars) {
        val splitIndex = voiceSpeechBatchSplitIndex(cleanFirst, maxChars)
        val remainder = cleanFirst.substring(splitIndex).trimStart()
        // The tail goes back to the front of the queue, so the text keeps its order for the next
        // call.
        if (remainder.isNotEmpty()) pending.addFirst(remainder)
        return cleanFirst.substring(startIndex = 0, endIndex = splitIndex).trimEnd()
    }
    val batch = StringBuilder(cleanFirst)
    while (pending.isNotEmpty()) {
        // Blank entries met while packing are discarded instead of ending the batch.
        val candidate = pending.peekFirst()?.trim().orEmpty()
        if (candidate.isEmpty()) {
            pending.pollFirst()
            continue
        }
        // The 1 counts the joining space, for example "hi" + "there" is 8 chars, so "friend" would
        // make 15 and break when maxChars is 12.
        if (batch.length + 1 + candidate.length > maxChars) break
        pending.pollFirst()
        batch.append(' ').append(candidate)
    }
    return batch.toString()
}

private fun voiceSpeechBatchSplitIndex(text: String, maxChars: Int): Int {
    // Guard for direct calls; pollVoiceSpeechBatch calls this only for text longer than maxChars.
    if (text.length <= maxChars) return text.length
    // Если внутри окна нет подходящего пробела, жёстко режем на границе лимита: хвост
    // вернётся в очередь и будет озвучен следующим вызовом.
    //
    // Не выбираем слишком близкий к началу пробел.
    val minimumSplit = (maxChars * 3 / 5).coerceAtLeast(1)
    // The backward search starts at index maxChars itself, so a space exactly at the limit still
    // gives a batch of maxChars chars.
    val lastSpace = text.lastIndexOf(' ', startIndex = maxChars)
    // With maxChars 10 the minimum is 6, so a space at index 6 to 10 is used, and anything earlier
    // means a hard cut at 10.
    return if (lastSpace >= minimumSplit) lastSpace else maxChars
}

/**
 * A closed controller rejects every callback, whatever its generation.
 */
internal fun shouldAcceptVoiceConversationCallback(
    callbackGeneration: Long,
    currentGeneration: Long,
    closed: Boolean
): Boolean = !closed && callbackGeneration == currentGeneration

/** Пакетное распознавание barge-in никогда не продвигается. */
internal fun shouldPromoteBatchVoiceBargeIn(
    bargeInRecognitionActive: Boolean,
    bargeInAccepted: Boolean,
    phase: VoiceConversationPhase,
    assistantAudioActive: Boolean
): Boolean = false

/** Повторный запуск barge-in в том же промежутке отключён. */
internal fun shouldRearmVoiceBargeInInSameGap(error: VoiceRecognitionError): Boolean = false

/**
 * The greeting gets 6000 ms to start speaking; any other utterance gets 30000 ms.
 */
internal fun voiceSpeechStartTimeoutMillis(startupGreeting: Boolean): Long =
    if (startupGreeting) {
        VOICE_STARTUP_GREETING_START_TIMEOUT_MILLIS
    } else {
        VOICE_SPEECH_START_TIMEOUT_MILLIS
    }
