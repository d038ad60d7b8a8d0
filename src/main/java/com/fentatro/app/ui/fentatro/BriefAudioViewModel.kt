/*
 * Drives a one-button player for a brief's audio. Taps move through BriefAudioState, which is
 * exposed as a StateFlow. A load downloads the audio on the IO dispatcher into a temporary cache
 * file, passes it to promoteBriefAudioTempFile with a fixed cache target, and plays the returned
 * file with MediaPlayer. Each load claims a generation. A newer load, stop and onCleared all bump
 * that generation, so an older coroutine cannot promote its file or report failure states. The
 * single player is released before a new one is created, on completion, on failure and on
 * teardown.
 */
package com.fentatro.app.ui.fentatro

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentatro.app.data.api.ApiService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class BriefAudioViewModel @Inject constructor(
    private val api: ApiService,
    @ApplicationContext private val context: Context,
) : ViewModel() {

    private val _state = MutableStateFlow(BriefAudioState.IDLE)
    val state: StateFlow<BriefAudioState> = _state.asStateFlow()
    /**
     * Generation counter that decides whether a load coroutine may still promote its file or
     * report ERROR and UNAVAILABLE.
     */
    private val downloadOwnership = BriefAudioDownloadOwnership()
    /**
     * Holds the running load so that a newer load, stop or onCleared can cancel it.
     */
    private var loadJob: Job? = null

    private var player: MediaPlayer? = null

    /**
     * LOADING and UNAVAILABLE ignore taps, so repeated taps during a download never launch
     * duplicate loads.
     */
    fun onTap() = when (_state.value) {
        BriefAudioState.IDLE, BriefAudioState.ERROR -> fetchAndPlay()
        BriefAudioState.PLAYING -> pause()
        BriefAudioState.PAUSED -> resume()
        else -> Unit
    }

    /** Fetch audio bytes from the backend, save to cache, play via MediaPlayer. */
    private fun fetchAndPlay() {
        // Claiming before cancelling makes the old coroutine stale at once, even if it reaches its
        // promote step before cancellation takes effect.
        val requestGeneration = downloadOwnership.claim()
        loadJob?.cancel()
        _state.value = BriefAudioState.LOADING
        val job = viewModelScope.launch {
            var temporaryFile: File? = null
            try {
                val file = withContext(Dispatchers.IO) {
                    runCatching {
                        val resp = api.getBriefAudio()
                        when {
                            // A 404 yields a null file, which becomes UNAVAILABLE below rather
                            // than ERROR.
                            resp.code() == 404 -> {
                                resp.errorBody()?.close()
                                null
                            }
                            !resp.isSuccessful -> {
                                resp.errorBody()?.close()
                                throw IllegalStateException("HTTP ${resp.code()}")
                            }
                            else -> {
                                val body = resp.body()
                                    ?: throw IllegalStateException("Empty brief audio response")
                                val temp = File.createTempFile(
                                    "brief-today-$requestGeneration-",
                                    ".mp3.part",
                                    context.cacheDir,
                                )
                                // Recorded before any bytes are written, so the finally block can
                                // delete a partial file after a failure or cancellation.
                                temporaryFile = temp
                                body.byteStream().use { input ->
                                    FileOutputStream(temp).use { output ->
                                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                                        while (true) {
                                            // Checked once per buffer, so cancel() stops a long
                                            // download between reads instead of only after the
                                            // last one.
                                            coroutineContext.ensureActive()
                                            val count = input.read(buffer)
                                            if (count < 0) break
                                            output.write(buffer, 0, count)
                                        }
                                        output.flush()
                                    }
                                }
                                coroutineContext.ensureActive()
                                // The check and the promotion share the ownership lock, so stop or
                                // a newer claim cannot land between them. A stale load throws
                                // CancellationException, which getOrElse rethrows, so no state is
                                // written.
                                downloadOwnership.promoteIfCurrent(requestGeneration) {
                                    promoteBriefAudioTempFile(
                                        temp,
                                        File(context.cacheDir, "brief-today.mp3"),
                                    )
                                } ?: throw CancellationException("Stale brief audio download")
                            }
                        }
                    }
                }.getOrElse { error ->
                    if (error is CancellationException) throw error
                    // For example, if load 1 fails after load 2 has claimed generation 2, load 1
                    // stays silent and load 2's LOADING is kept.
                    if (downloadOwnership.isCurrent(requestGeneration)) {
                        _state.value = BriefAudioState.ERROR
                    }
                    return@launch
                }
                if (file == null) {
                    if (downloadOwnership.isCurrent(requestGeneration)) {
                        _state.value = BriefAudioState.UNAVAILABLE
                    }
                    return@launch
                }
                coroutineContext.ensureActive()
                // Checked again after returning from the IO dispatcher, because stop may have run
                // while the file was being promoted.
                if (!downloadOwnership.isCurrent(requestGeneration)) return@launch
                runCatching {
                    // Releasing first means a reload never leaks the previous player.
                    releasePlayer()
                    // Assigned before prepare(), so a failing prepare still leaves it for releasePlayer.
                    MediaPlayer().apply {
                        player = this
                        setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        )
                        setDataSource(file.absolutePath)
                        // Completion drops the player and returns to IDLE, so the next tap
                        // downloads again instead of resuming.
                        setOnCompletionListener {
                            releasePlayer()
                            _state.value = BriefAudioState.IDLE
                        }
                        // prepare() is synchronous and blocks the coroutine's thread, which is the
                        // main dispatcher of viewModelScope.
                        prepare()
                        start()
                    }
                    _state.value = BriefAudioState.PLAYING
                }.onFailure {
                    // Covers failures anywhere from setDataSource to start, and frees the partly
                    // built player.
                    releasePlayer()
                    if (downloadOwnership.isCurrent(requestGeneration)) {
                        _state.value = BriefAudioState.ERROR
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, removing this load's .part
                // file.
                temporaryFile?.delete()
            }
        }
        loadJob = job
        // The identity check stops an older job that finishes late from clearing the reference to
        // a newer job.
        job.invokeOnCompletion {
            if (loadJob === job) loadJob = null
        }
    }

    private fun pause() {
        runCatching { player?.pause() }
        _state.value = BriefAudioState.PAUSED
    }

    private fun resume() {
        // A failing start moves to ERROR, and the next tap then treats it as a fresh load.
        runCatching { player?.start() }
            .onSuccess { _state.value = BriefAudioState.PLAYING }
            .onFailure { _state.value = BriefAudioState.ERROR }
    }

    /** Cancels any running download and releases the MediaPlayer. */
    fun stop() {
        // Invalidating first stops an in-flight load from promoting its file, even one already
        // past its last cancellation point.
        downloadOwnership.invalidate()
        loadJob?.cancel()
        loadJob = null
        releasePlayer()
        // ERROR and UNAVAILABLE are left in place, so the UI keeps showing them after stop.
        if (_state.value == BriefAudioState.LOADING ||
            _state.value == BriefAudioState.PLAYING ||
            _state.value == BriefAudioState.PAUSED
        ) {
            _state.value = BriefAudioState.IDLE
        }
    }

    private fun releasePlayer() {
        // stop and release are guarded separately, so a stop that throws in the wrong player state
        // still lets release run.
        runCatching {
            player?.stop()
        }
        runCatching { player?.release() }
        player = null
    }

    /**
     * Same teardown as stop, except that the state is not reset.
     */
    override fun onCleared() {
        downloadOwnership.invalidate()
        loadJob?.cancel()
        loadJob = null
        releasePlayer()
        super.onCleared()
    }
}
