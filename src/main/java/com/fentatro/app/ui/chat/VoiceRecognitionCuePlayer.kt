/*
 * Plays short synthesized tone cues for voice recognition and picks which cue, if any, fits a
 * recognition or conversation event. Callers choose a cue with the selector functions, then call
 * play, which posts to the main looper, waits the requested delay, checks the environment and the
 * per-cue rate limit, synthesizes PCM and plays it through a static AudioTrack. A counter shared
 * by play, stop and close marks the latest attempt, so any queued runnable from an older attempt
 * returns early. Completion is always delivered by a main-looper post, and onFinished runs only if
 * its attempt is still current.
 */
package com.fentatro.app.ui.chat

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin

/// Controls the one-shot manual cue playback.
///
/// The feature-flag value keeps every cue silent; the scheduler and track
/// lifecycle stay in place behind it.
internal class VoiceRecognitionCuePlayer(
  context: Context,
) : Closeable {
  // Keep only application-scoped services and immutable application context.
  private val appContext = context.applicationContext
  private val audioManager = appContext.getSystemService(AudioManager::class.java)
  private val notificationManager = appContext.getSystemService(NotificationManager::class.java)
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Bumped on the caller's thread but read inside main-looper runnables, so it is atomic; every
   * other mutable field is touched only inside main-looper runnables.
   */
  private val latestToken = AtomicLong(0)
  /**
   * Indexed by cue ordinal; Long.MIN_VALUE means never played and is turned into null before the
   * rate-limit check.
   */
  private val lastPlayedAt = LongArray(VoiceRecognitionCue.entries.size) { Long.MIN_VALUE }

  private var activeTrack: AudioTrack? = null
  private var activeToken: Long? = null
  /**
   * The single pending runnable of the active attempt (the delayed start or its completion), kept
   * so releaseActiveTrack can cancel it.
   */
  private var finishRunnable: Runnable? = null
  internal var closed = false

  /// Schedules a cue and returns its token. The token changes for every
  /// attempt, so a delayed completion from an older attempt is ignored.
  fun play(
    cue: VoiceRecognitionCue,
    lifecycleResumed: () -> Boolean,
    microphoneActive: () -> Boolean = { false },
    appAudioBusy: () -> Boolean = { false },
    delayBeforePlayMillis: Long = 0,
    onFinished: () -> Unit = {},
  ): Long {
    // Taken before posting, so a later play, stop or close invalidates this attempt even before
    // its post runs.
    val token = latestToken.incrementAndGet()
    mainHandler.post {
      if (closed || latestToken.get() != token) return@post
      // Tears down the previous track and cancels its pending runnable, so an older attempt's
      // onFinished never fires.
      releaseActiveTrack()
      activeToken = token
      val playAction = Runnable play@{
        // Checked again because stop, close or a newer play may have run during the delay.
        if (closed || latestToken.get() != token || activeToken != token) return@play
        finishRunnable = null
        val now = SystemClock.elapsedRealtime()
        val environment = currentEnvironment(
          resumed = lifecycleResumed(),
          microphoneActive = microphoneActive(),
          appAudioBusy = appAudioBusy(),
        )
        // If this cue last played at 1000 and now is 1300, the 300 ms gap is under 450, so the cue
        // is skipped; a now earlier than the stored time is never limited.
        val cueTimestamp = lastPlayedAt[cue.ordinal].takeIf { it != Long.MIN_VALUE }
        val shouldPlay = shouldPlayVoiceRecognitionCue(environment) &&
          !shouldRateLimitVoiceRecognitionCue(cueTimestamp, now)
        if (!shouldPlay) {
          completeOnNextLoop(token, onFinished)
          return@play
        }
        // Recorded only when the cue plays, so skipped attempts do not extend the window.
        lastPlayedAt[cue.ordinal] = now
        playOnMain(token, cue, onFinished)
      }
      finishRunnable = playAction
      mainHandler.postDelayed(playAction, delayBeforePlayMillis.coerceAtLeast(0))
    }
    return token
  }

  fun stop() {
    latestToken.incrementAndGet()
    mainHandler.post {
      if (!closed) releaseActiveTrack()
    }
  }

  override fun close() {
    latestToken.incrementAndGet()
    mainHandler.post {
      if (closed) return@post
      closed = true
      releaseActiveTrack()
    }
  }

  /**
   * Each system query is wrapped in runCatching; on failure it reports ringer not normal, no
   * alerts allowed, volume 0 and stream muted, while the microphone counts as active if the caller
   * says so or any recording configuration exists.
   */
  private fun currentEnvironment(
    resumed: Boolean,
    microphoneActive: Boolean,
    appAudioBusy: Boolean,
  ): VoiceRecognitionCueEnvironment = VoiceRecognitionCueEnvironment(
    lifecycleResumed = resumed,
    ringerModeNormal = runCatching {
      audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }.getOrDefault(false),
    interruptionsAllowed = runCatching {
      notificationManager.currentInterruptionFilter == android.app.NotificationManager.INTERRUPTION_FILTER_ALL
    }.getOrDefault(false),
    streamVolume = runCatching {
      audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)
    }.getOrDefault(0),
    streamMuted = runCatching {
      audioManager.isStreamMute(AudioManager.STREAM_SYSTEM)
    }.getOrDefault(true),
    microphoneActive = microphoneActive || runCatching {
      audioManager.activeRecordingConfigurations.isNotEmpty()
    }.getOrDefault(false),
    appAudioBusy = appAudioBusy,
  )

  private fun playOnMain(token: Long, cue: VoiceRecognitionCue, onFinished: () -> Unit) {
    val pcm = synthesizeVoiceRecognitionCue(cue)
    if (pcm.isEmpty()) {
      completeOnNextLoop(token, onFinished)
      return
    }
    // Static mode needs the whole clip up front; 16-bit mono takes two bytes per sample, hence
    // pcm.size * 2. A failed build completes silently.
    val track = runCatching {
      AudioTrack.Builder()
        .setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(VOICE_CUE_SAMPLE_RATE_HZ)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setTransferMode(AudioTrack.MODE_STATIC)
        .setBufferSizeInBytes(pcm.size * 2)
        .build()
    }.getOrNull() ?: run {
      completeOnNextLoop(token, onFinished)
      return
    }
    val written = runCatching {
      track.write(pcm, 0, pcm.size, AudioTrack.WRITE_BLOCKING)
    }.getOrDefault(-1)
    // A partial or failed write is treated like no track: it is released and the attempt
    // completes.
    if (written != pcm.size) {
      runCatching { track.release() }
      completeOnNextLoop(token, onFinished)
      return
    }
    activeTrack = track
    val started = runCatching {
      track.setVolume(VOICE_CUE_LOCAL_VOLUME)
      track.play()
      true
    }.getOrDefault(false)
    if (!started) {
      releaseActiveTrack()
      // releaseActiveTrack cleared activeToken, so restoring it lets the posted complete pass its
      // check and still call onFinished.
      activeToken = token
      completeOnNextLoop(token, onFinished)
      return
    }
    // For Start, 1392 + 168 + 1824 = 3384 samples give 3384000 / 24000 = 141 ms, so completion is
    // posted at 169 ms.
    val durationMillis = (pcm.size * 1_000L) / VOICE_CUE_SAMPLE_RATE_HZ
    val completeAction = Runnable { complete(token, onFinished) }
    mainHandler.postDelayed(completeAction, durationMillis + VOICE_CUE_RELEASE_TAIL_MILLIS)
    finishRunnable = completeAction
  }

  private fun completeOnNextLoop(token: Long, onFinished: () -> Unit) {
    val action = Runnable { complete(token, onFinished) }
    mainHandler.post(action)
    finishRunnable = action
  }

  /**
   * Runs onFinished only for the current attempt; stale, stopped or closed attempts are dropped
   * silently.
   */
  private fun complete(token: Long, onFinished: () -> Unit) {
    if (closed || latestToken.get() != token || activeToken != token) return
    releaseActiveTrack()
    onFinished()
  }

  private fun releaseActiveTrack() {
    // Cancelling first keeps a pending completion from firing after its track is gone.
    finishRunnable?.let(mainHandler::removeCallbacks)
    finishRunnable = null
    activeToken = null
    val track = activeTrack
    activeTrack = null
    // Each step is wrapped separately so a failing stop or flush still reaches release.
    runCatching { track?.stop() }
    runCatching { track?.flush() }
    runCatching { track?.release() }
  }
}

private const val VOICE_CUE_LOCAL_VOLUME = 0.22f
/** Feature gate for every voice-recognition cue. */
internal const val VOICE_RECOGNITION_CUES_ENABLED = false
internal const val VOICE_RECOGNITION_TERMINAL_CUE_DELAY_MILLIS = 50L
/**
 * Added after the computed clip length before the track is released.
 */
private const val VOICE_CUE_RELEASE_TAIL_MILLIS = 28L
internal const val VOICE_CUE_SAMPLE_RATE_HZ = 24_000
internal const val VOICE_CUE_MINIMUM_REPEAT_INTERVAL_MILLIS = 450L

/// True when the same cue already played less than the minimum interval ago.
internal fun shouldRateLimitVoiceRecognitionCue(
  lastSameCueAtMillis: Long?,
  nowMillis: Long,
  minimumIntervalMillis: Long = VOICE_CUE_MINIMUM_REPEAT_INTERVAL_MILLIS,
): Boolean = lastSameCueAtMillis != null &&
  nowMillis >= lastSameCueAtMillis &&
  nowMillis - lastSameCueAtMillis < minimumIntervalMillis

internal fun voiceInputTerminalCue(
  succeeded: Boolean,
  manuallyStopped: Boolean,
): VoiceRecognitionCue = when {
  // Manual stop takes priority: manuallyStopped true with succeeded false still gives Stop.
  manuallyStopped -> VoiceRecognitionCue.Stop
  !succeeded -> VoiceRecognitionCue.Error
  else -> VoiceRecognitionCue.Success
}

/// A start cue only for an explicit request made while the conversation is off or failed.
internal fun voiceConversationStartCue(
  explicitUserRequest: Boolean,
  currentPhase: VoiceConversationPhase,
): VoiceRecognitionCue? =
  VoiceRecognitionCue.Start.takeIf {
    explicitUserRequest &&
      (currentPhase == VoiceConversationPhase.Off || currentPhase == VoiceConversationPhase.Error)
  }

internal fun voiceConversationTerminalCue(
  event: VoiceConversationEvent,
  resultingPhase: VoiceConversationPhase,
): VoiceRecognitionCue? = when {
  // Toggle is matched by equality, FatalError by type, so any FatalError payload qualifies.
  event == VoiceConversationEvent.Toggle && resultingPhase == VoiceConversationPhase.Off ->
    VoiceRecognitionCue.Stop
  event is VoiceConversationEvent.FatalError && resultingPhase == VoiceConversationPhase.Error ->
    VoiceRecognitionCue.Error
  else -> null
}

internal fun voiceRecognitionCueNotes(cue: VoiceRecognitionCue): List<VoiceRecognitionCueNote> = when (cue) {
  VoiceRecognitionCue.Start -> listOf(
    VoiceRecognitionCueNote(430.0, 58),
    VoiceRecognitionCueNote(620.0, 76),
  )
  VoiceRecognitionCue.Ready -> listOf(
    VoiceRecognitionCueNote(710.0, 52),
    VoiceRecognitionCueNote(820.0, 68),
  )
  VoiceRecognitionCue.Success -> listOf(
    VoiceRecognitionCueNote(510.0, 48),
    VoiceRecognitionCueNote(680.0, 55),
    VoiceRecognitionCueNote(900.0, 78),
  )
  VoiceRecognitionCue.Stop -> listOf(
    VoiceRecognitionCueNote(610.0, 58),
    VoiceRecognitionCueNote(410.0, 78),
  )
  VoiceRecognitionCue.Error -> listOf(
    VoiceRecognitionCueNote(330.0, 74),
    VoiceRecognitionCueNote(255.0, 92),
  )
}

/// Generates short discrete tones separated by short gaps; a squared-sine
/// envelope on each note avoids clicks at note boundaries.
internal fun synthesizeVoiceRecognitionCue(
  cue: VoiceRecognitionCue,
  sampleRateHz: Int = VOICE_CUE_SAMPLE_RATE_HZ,
): ShortArray {
  if (sampleRateHz <= 0) return ShortArray(0)
  val notes = voiceRecognitionCueNotes(cue)
  // At 24000 Hz the 7 ms gap is 168 samples; integer division truncates.
  val gapSamples = (sampleRateHz * VOICE_CUE_NOTE_GAP_MILLIS) / 1_000
  val noteSamples = notes.map { note ->
    ((note.durationMillis * sampleRateHz) / 1_000).coerceAtLeast(2)
  }
  // Gaps sit only between notes, so n notes need n - 1 gaps; no notes gives an empty array.
  val output = ShortArray(noteSamples.sum() + ((notes.size - 1).coerceAtLeast(0) * gapSamples))
  var outputIndex = 0
  notes.forEachIndexed { index, note ->
    val sampleCount = noteSamples[index]
    repeat(sampleCount) { sampleIndex ->
      val envelopePhase = sampleIndex.toDouble() / (sampleCount - 1).coerceAtLeast(1)
      val envelopeSine = sin(PI * envelopePhase)
      val envelope = envelopeSine * envelopeSine
      // Uses the index within the note, so each note starts at phase zero.
      val angle = 2.0 * PI * note.frequencyHz * sampleIndex / sampleRateHz
      val signal = sin(angle) + sin(2.0 * angle) * VOICE_CUE_SECOND_HARMONIC_GAIN
      // The two sines peak near 1.1, times 0.42 gain, about 0.46 of full scale; coerceIn still
      // clamps before narrowing to Short.
      val value = (signal * envelope * Short.MAX_VALUE * VOICE_CUE_PCM_GAIN).toInt()
      output[outputIndex] = value.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
      outputIndex += 1
    }
    // Gap samples are skipped, not written, so they stay at the array's default of zero.
    if (index != notes.lastIndex) outputIndex += gapSamples
  }
  return output
}

private const val VOICE_CUE_PCM_GAIN = 0.42
private const val VOICE_CUE_SECOND_HARMONIC_GAIN = 0.10
internal const val VOICE_CUE_NOTE_GAP_MILLIS = 7

internal fun voiceRecognitionCueDurationMillis(
  cue: VoiceRecognitionCue,
  sampleRateHz: Int = VOICE_CUE_SAMPLE_RATE_HZ,
): Long {
  if (sampleRateHz <= 0) return 0L
  // Truncates to whole milliseconds from the synthesized length, matching the figure playOnMain
  // uses.
  return (synthesizeVoiceRecognitionCue(cue, sampleRateHz).size * 1_000L) / sampleRateHz
}

internal fun shouldPlayVoiceRecognitionCue(environment: VoiceRecognitionCueEnvironment): Boolean =
  VOICE_RECOGNITION_CUES_ENABLED
