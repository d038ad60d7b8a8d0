/*
 * Loads a still frame and the duration of a video on the IO dispatcher with
 * MediaMetadataRetriever, and shows the frame as an image, with a black box until a frame is
 * available. The composable reads the session epoch before the load starts. After the load it
 * applies the result only when isCurrentMediaVideoPosterSession accepts that epoch, so a poster
 * fetched under an earlier sign-in is never shown. Poster state is keyed on the url, so a new url
 * resets it to null and restarts the load.
 */
package com.fentatro.app.ui.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.fentatro.app.ui.chat.ChatMediaNetworkEntryPoint
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The sign-in epoch of the current account; a poster loaded under another epoch is dropped.
 */
internal suspend fun currentMediaVideoPosterSessionEpoch(context: Context): Long =
    EntryPointAccessors.fromApplication(context.applicationContext, ChatMediaNetworkEntryPoint::class.java)
        .tokenStore()
        .currentSession()
        .epoch

/**
 * The first frame and the duration of a video. A prepared source is a local path; otherwise the
 * url is read as a content, file or web address. Null when nothing can be read.
 */
internal suspend fun loadMediaVideoPoster(
    context: Context,
    url: String,
    sourceAlreadyPrepared: Boolean,
): MediaVideoPosterData? = withContext(Dispatchers.IO) {
    // Returning here, before the retriever is created, means a blank url allocates nothing and
    // needs no release.
    if (url.isBlank()) return@withContext null
    val retriever = MediaMetadataRetriever()
    try {
        val uri = Uri.parse(url)
        // The prepared check comes first, so a prepared source is always opened as a path, even if
        // it carries an http scheme. Any other scheme, such as content or file, falls through to
        // the Context overload.
        when {
            // Uri.path drops any query or fragment. The raw url is the fallback when parsing
            // yields no path, e.g. "/data/v.mp4" opens as "/data/v.mp4".
            sourceAlreadyPrepared || uri.scheme == null -> retriever.setDataSource(uri.path ?: url)
            // Web addresses use the url overload with an empty header map.
            uri.scheme == "http" || uri.scheme == "https" -> retriever.setDataSource(url, emptyMap())
            else -> retriever.setDataSource(context, uri)
        }
        // With no time argument the retriever picks the frame. A null frame gives no poster at
        // all, even when the duration could be read.
        val frame = retriever.frameAtTime ?: return@withContext null
        // durationMillis is null when the metadata key is missing or is not a number.
        MediaVideoPosterData(
            bitmap = frame,
            durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull(),
        )
    } catch (error: Exception) {
        // Any failure while opening or reading the source ends as null instead of propagating to
        // the composable.
        null
    } finally {
        // This runs on every exit after creation, including the early return for a missing frame
        // and the catch, so the retriever is always released.
        retriever.release()
    }
}

/**
 * The still frame shown under the video player until playback draws.
 */
@Composable
internal fun MediaVideoPoster(
    url: String,
    caption: String,
    modifier: Modifier = Modifier,
    fillBounds: Boolean = false,
) {
    val context = LocalContext.current
    // Keyed on url, so switching to another video clears the old poster at once rather than
    // showing it.
    var poster by remember(url) { mutableStateOf<MediaVideoPosterData?>(null) }
    LaunchedEffect(url) {
        // The epoch is read before the slow load, so a sign-out or account switch during the load
        // can be detected afterwards.
        val epoch = currentMediaVideoPosterSessionEpoch(context)
        // A url starting with "/" is passed as an already prepared source.
        val loaded = loadMediaVideoPosterFirst(context, url, url.startsWith("/"))
        // A result loaded under another session is dropped, and the black placeholder stays.
        if (isCurrentMediaVideoPosterSession(context, epoch)) poster = loaded
    }
    // Copied into a local val so the smart cast to non-null works on the delegated property.
    val current = poster
    if (current != null) {
        // With fillBounds the whole frame is shown with Fit; otherwise Crop fills the bounds and
        // cuts off the overflow.
        Image(
            bitmap = current.bitmap.asImageBitmap(),
            contentDescription = caption,
            modifier = modifier,
            contentScale = if (fillBounds) ContentScale.Fit else ContentScale.Crop,
        )
    } else {
        // Uses the caller's modifier, so the placeholder takes the same space while loading, after
        // a failed load, or when the session changed.
        Box(modifier.background(Color.Black))
    }
}
