/*
 * Lists installed text-to-speech voices ranked for Russian, and plays a short spoken preview of a
 * chosen voice. Each call builds its own TextToSpeech engine and shuts it down when done. Both
 * suspend functions switch to the main thread and wrap the engine's asynchronous init callback in
 * a cancellable coroutine. Every outcome (init failure, voice list, utterance end, focus loss,
 * cancellation) goes through a local finish function that releases resources once and resumes the
 * caller at most once. Engine and focus callbacks post to the main handler, so finish and the
 * engine variable are only touched on the main thread.
 */
package com.fentatro.app.ui.settings

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.fentatro.app.data.voice.FentatroVoiceDescriptor
import com.fentatro.app.data.voice.rankedRussianVoices
import com.fentatro.app.data.voice.resolveFentatroVoiceName
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AndroidFentatroVoiceCatalog @Inject constructor(
    @ApplicationContext context: Context,
) {
    /**
     * Every TextToSpeech engine below is built from this application context.
     */
    private val appContext = context.applicationContext
    /**
     * Main-looper handler that engine and audio-focus callbacks post to, so finish never runs
     * concurrently with itself or with the assignment of engine.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Shared by the focus request and the engine in preview, so the focus asked for matches the
     * assistant-speech stream the greeting plays on.
     */
    private val speechAudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANT)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * Returns installed voices turned into descriptors and passed through rankedRussianVoices. It
     * fails with the constructor's exception if the engine cannot be built, or with
     * IllegalStateException if init reports failure. The engine is shut down on every exit path.
     */
    suspend fun loadRussianVoices(): List<FentatroVoiceDescriptor> =
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine { continuation ->
                val completed = AtomicBoolean(false)
                var engine: TextToSpeech? = null

                fun finish(result: Result<List<FentatroVoiceDescriptor>>) {
                    // The compare-and-set makes finish act once: a late init callback after
                    // cancellation, or a cancellation after a result, becomes a no-op.
                    if (completed.compareAndSet(false, true)) {
                        val textToSpeech = engine
                        // Cleared before shutdown so any callback that still reads engine sees
                        // null rather than a shut-down engine.
                        engine = null
                        runCatching { textToSpeech?.shutdown() }
                        // After cancellation the continuation is no longer active, so finish only
                        // releases the engine and skips resuming.
                        if (continuation.isActive) {
                            continuation.resumeWith(result)
                        }
                    }
                }

                val created =
                    runCatching {
                        // The init listener only posts to the main handler, so even if it fired
                        // during construction, the posted block runs after engine is assigned
                        // below.
                        TextToSpeech(appContext) { status ->
                            mainHandler.post {
                                if (status != TextToSpeech.SUCCESS) {
                                    finish(Result.failure(IllegalStateException("TTS initialization failed")))
                                    return@post
                                }
                                finish(
                                    runCatching {
                                        // Voices flagged as not installed are dropped. An
                                        // exception while reading voices becomes the failure
                                        // passed to finish, and ranking is applied only to a
                                        // successful list.
                                        engine?.voices.orEmpty()
                                            .filterNot { voice -> voice.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true }
                                            .map { voice ->
                                                FentatroVoiceDescriptor(
                                                    name = voice.name,
                                                    languageTag = voice.locale.toLanguageTag(),
                                                    networkConnectionRequired = voice.isNetworkConnectionRequired,
                                                    quality = voice.quality,
                                                    latency = voice.latency,
                                                )
                                            }
                                    }.map(::rankedRussianVoices),
                                )
                            }
                        }
                    }
                // If the constructor throws, the call fails at once with that exception and engine
                // is then left null.
                created.exceptionOrNull()?.let { failure -> finish(Result.failure(failure)) }
                engine = created.getOrNull()

                // Cancellation handlers can run on any thread, so finish is moved to main; there
                // it shuts the engine down without resuming.
                continuation.invokeOnCancellation {
                    onMain {
                        finish(Result.failure(CancellationException()))
                    }
                }
            }
        }

    /**
     * Speaks a fixed Russian greeting with the resolved voice and returns when the utterance ends.
     * It throws if init fails, no voice resolves, setVoice or speak returns ERROR, audio focus is
     * denied or later lost, or the call is cancelled.
     */
    suspend fun preview(preferredVoiceName: String?) {
        withContext(Dispatchers.Main.immediate) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val completed = AtomicBoolean(false)
                // Set only after focus is granted, so finish abandons focus only when it was
                // actually acquired.
                var focusHeld = false
                var engine: TextToSpeech? = null
                var focusRequest: AudioFocusRequest? = null

                fun finish(result: Result<Unit>) {
                    if (completed.compareAndSet(false, true)) {
                        val textToSpeech = engine
                        engine = null
                        // Stopping before shutdown cuts off speech on early exits such as focus
                        // loss or cancellation, before focus is abandoned below.
                        runCatching { textToSpeech?.stop() }
                        runCatching { textToSpeech?.shutdown() }
                        if (focusHeld) {
                            focusHeld = false
                            focusRequest?.let { heldRequest ->
                                runCatching { audioManager.abandonAudioFocusRequest(heldRequest) }
                            }
                        }
                        if (continuation.isActive) {
                            continuation.resumeWith(result)
                        }
                    }
                }

                // Transient focus with the speech attributes. Only full or transient loss ends the
                // preview; a loss that allows ducking is ignored and speech goes on.
                val request =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(speechAudioAttributes)
                        .setOnAudioFocusChangeListener { focusChange ->
                            if (
                                focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                            ) {
                                // Posted like the other callbacks so finish always runs on the
                                // main thread.
                                mainHandler.post {
                                    finish(Result.failure(IllegalStateException("Audio focus lost")))
                                }
                            }
                        }
                        .build()
                focusRequest = request

                val created =
                    runCatching {
                        TextToSpeech(appContext) { status ->
                            mainHandler.post {
                                val textToSpeech = engine
                                // A null engine here means construction threw or the call already
                                // finished; it is treated as an init failure, which is a no-op if
                                // finish already ran.
                                if (status != TextToSpeech.SUCCESS || textToSpeech == null) {
                                    finish(Result.failure(IllegalStateException("TTS initialization failed")))
                                    return@post
                                }
                                // On success the utterance listener completes the preview once speech ends.
                                runCatching {
                                    textToSpeech.setAudioAttributes(speechAudioAttributes)
                                    val installedVoices = textToSpeech.voices.orEmpty()
                                        .filterNot {
                                            it.features?.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED) == true
                                        }
                                    // The resolver picks a name from the installed voices using
                                    // the preference and requireOnDevice. The name is mapped back
                                    // to the platform Voice, and no match throws inside
                                    // runCatching so finish reports it.
                                    val resolvedVoice =
                                        resolveFentatroVoiceName(
                                            voices = installedVoices.map { voice ->
                                                FentatroVoiceDescriptor(
                                                    name = voice.name,
                                                    languageTag = voice.locale.toLanguageTag(),
                                                    networkConnectionRequired = voice.isNetworkConnectionRequired,
                                                    quality = voice.quality,
                                                    latency = voice.latency,
                                                )
                                            },
                                            preferredName = preferredVoiceName,
                                            requireOnDevice = true,
                                        )?.let { name -> installedVoices.firstOrNull { voice -> voice.name == name } }
                                            ?: throw IllegalStateException("Retained Russian TTS voice is unavailable")
                                    if (textToSpeech.setVoice(resolvedVoice) == TextToSpeech.ERROR) {
                                        throw IllegalStateException("Retained Russian TTS voice is unavailable")
                                    }
                                    // Attached before speak so this utterance's onDone or onError
                                    // cannot be missed; both error overloads fail the preview the
                                    // same way.
                                    textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                                        override fun onStart(utteranceId: String?) = Unit

                                        override fun onDone(utteranceId: String?) {
                                            mainHandler.post { finish(Result.success(Unit)) }
                                        }

                                        @Deprecated("Deprecated in Java")
                                        override fun onError(utteranceId: String?) {
                                            mainHandler.post {
                                                finish(Result.failure(IllegalStateException("TTS preview failed")))
                                            }
                                        }

                                        override fun onError(utteranceId: String?, errorCode: Int) {
                                            mainHandler.post {
                                                finish(Result.failure(IllegalStateException("TTS preview failed")))
                                            }
                                        }
                                    })
                                    // Focus is requested only after voice setup succeeds, so a
                                    // missing or rejected voice never takes focus.
                                    val focusResult = audioManager.requestAudioFocus(request)
                                    if (focusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                        throw IllegalStateException("Audio focus denied")
                                    }
                                    focusHeld = true
                                    // QUEUE_FLUSH drops anything already queued, and the id is
                                    // what the progress listener receives. An ERROR return throws,
                                    // and finish then abandons the focus just taken.
                                    if (
                                        textToSpeech.speak(
                                            "Здравствуйте! Я Ермолай. Буду рад помочь.",
                                            TextToSpeech.QUEUE_FLUSH,
                                            null,
                                            "fentatro-voice-preview",
                                        ) == TextToSpeech.ERROR
                                    ) {
                                        throw IllegalStateException("TTS preview failed")
                                    }
                                }.exceptionOrNull()?.let { failure -> finish(Result.failure(failure)) }
                            }
                        }
                    }
                // A constructor exception fails the call at once, before any focus has been
                // requested.
                created.exceptionOrNull()?.let { failure -> finish(Result.failure(failure)) }
                engine = created.getOrNull()

                // On cancellation finish stops speech, shuts the engine down and abandons any held
                // focus, without resuming.
                continuation.invokeOnCancellation {
                    onMain {
                        finish(Result.failure(CancellationException()))
                    }
                }
            }
        }
    }

    /**
     * Runs block inline when already on the main looper, otherwise posts it, so a cancellation
     * raised on main cleans up synchronously.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post { block() }
        }
    }
}
