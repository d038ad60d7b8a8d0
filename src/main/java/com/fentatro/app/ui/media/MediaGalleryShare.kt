/*
 * Copies a list of gallery media into the app cache as shareable files, then opens the system
 * share chooser for them. Each item is fetched through firstSuccessfulGalleryTransport. Videos are
 * streamed into a file after a content-type check, and images are decoded by Coil and re-encoded
 * as JPEG. Every written file is tracked in one list, so a failed item, a chooser error or a
 * cancellation deletes them all. The result is true only when the chooser activity was started.
 */
package com.fentatro.app.ui.media

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.FileProvider
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.fentatro.app.domain.models.MediaItem
import com.fentatro.app.domain.models.MediaKind
import com.fentatro.app.ui.chat.ChatMediaKind
import com.fentatro.app.ui.chat.appOwnedMediaSource
import com.fentatro.app.ui.chat.chatImageModel
import com.fentatro.app.ui.chat.isCompatibleMediaContentType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun shareGalleryMedia(
    context: Context,
    items: List<MediaItem>,
): Boolean = withContext(Dispatchers.IO) {
    // An empty list returns false without touching the cache or starting any activity.
    if (items.isEmpty()) return@withContext false
    // files collects every written file for cleanup, and uris keeps one content URI per successful
    // item, in item order.
    val files = mutableListOf<File>()
    val uris = mutableListOf<Uri>()
    try {
        items.forEachIndexed { index, item ->
            val uri = runCatching {
                if (item.kind == MediaKind.Video) {
                    val video = firstSuccessfulGalleryTransport(
                        rawUrl = item.url,
                        attemptTimeoutMillis = GALLERY_MEDIA_TRANSFER_ATTEMPT_TIMEOUT_MILLIS,
                    ) { url ->
                        val targetDirectory = File(context.cacheDir, "videos/gallery_share")
                        // The extension comes from the path before any query string and keeps only
                        // mp4, mov or webm. For example, "clip.MOV?t=1" gives "mov", while "a.mkv"
                        // or a name with no dot falls back to "mp4".
                        val extension = when (url.substringBefore('?').substringAfterLast('.', "").lowercase()) {
                            "mp4" -> "mp4"
                            "mov" -> "mov"
                            "webm" -> "webm"
                            else -> "mp4"
                        }
                        // The timestamp, an 8-character UUID prefix and the item index keep names
                        // distinct even within one millisecond.
                        val fileName = "fentatro_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}_$index.$extension"
                        val source = appOwnedMediaSource(context)
                        source.open(url).use { stream ->
                            if (!isCompatibleMediaContentType(stream.contentType, ChatMediaKind.Video)) {
                                // A response whose declared type is not compatible with video is
                                // rejected before any bytes are written.
                                throw IOException("Unexpected gallery video content type")
                            }
                            // The declared content length is passed along with the input, and the
                            // returned File is the one that gets shared.
                            stream.input.use { input ->
                                materializeBoundedShareVideo(
                                    directory = targetDirectory,
                                    filename = fileName,
                                    declaredLength = stream.contentLength,
                                    input = input,
                                )
                            }
                        }
                    } ?: return@runCatching null
                    // The file is recorded before getUriForFile runs, so it is still deleted if
                    // URI creation or a later step fails.
                    files += video
                    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", video)
                } else {
                    val bitmap = firstSuccessfulGalleryTransport(
                        rawUrl = item.url,
                        attemptTimeoutMillis = GALLERY_MEDIA_TRANSFER_ATTEMPT_TIMEOUT_MILLIS,
                    ) { url ->
                        val imageLoader = Coil.imageLoader(context)
                        // Coil is asked for a software bitmap, and any result that is not a
                        // SuccessResult holding a BitmapDrawable yields null, which fails the
                        // item.
                        val request = ImageRequest.Builder(context)
                            .data(chatImageModel(url))
                            .allowHardware(false)
                            .build()
                        (imageLoader.execute(request) as? SuccessResult)
                            ?.drawable
                            ?.let { drawable -> drawable as? BitmapDrawable }
                            ?.bitmap
                    } ?: return@runCatching null
                    // The directory is created and pruned for every image item, before the new
                    // file is written into it.
                    val targetDirectory = File(context.cacheDir, "images/gallery_share").apply {
                        mkdirs()
                        pruneMediaShareCache(this)
                    }
                    val fileName = "fentatro_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}_$index.jpg"
                    val targetFile = File(targetDirectory, fileName)
                    // The target file is not in files yet, so a failed or false compress deletes
                    // it here. The exception is rethrown so that runCatching marks the item as
                    // failed.
                    try {
                        FileOutputStream(targetFile).use { output ->
                            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 94, output)) {
                                "Unable to encode shared image"
                            }
                        }
                    } catch (exception: Exception) {
                        targetFile.delete()
                        throw exception
                    }
                    files += targetFile
                    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", targetFile)
                }
            }.onFailure { error ->
                // Cancellation must not be swallowed as a per-item failure.
                if (error is CancellationException) throw error
            }.getOrNull()
            uri?.let(uris::add)
        }
        // A single missing URI cancels the whole share, and all files written so far are removed.
        if (uris.size != items.size) {
            files.forEach(File::delete)
            return@withContext false
        }
        // Intent building and startActivity run on Main, and any exception there becomes false
        // instead of propagating.
        val result = withContext(Dispatchers.Main) {
            runCatching {
                val shareIntent = if (uris.size == 1) {
                    Intent(Intent.ACTION_SEND).apply {
                        // The sizes matched, so one URI means exactly one item and single() cannot
                        // throw.
                        type = if (items.single().kind == MediaKind.Video) "video/*" else "image/jpeg"
                        putExtra(Intent.EXTRA_STREAM, uris.single())
                    }
                } else {
                    Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                        type = when {
                            items.all { it.kind == MediaKind.Video } -> "video/*"
                            // No non-image items means all are images. Mixed kinds fall through to
                            // the wildcard type.
                            items.none { it.kind != MediaKind.Image } -> "image/*"
                            else -> "*/*"
                        }
                        putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf<Uri>().apply { addAll(uris) })
                    }
                }
                // ClipData lists every URI so that the read grant covers all of them, not just the
                // EXTRA_STREAM values.
                shareIntent.clipData = ClipData.newUri(
                    context.contentResolver,
                    "Fentatro media",
                    uris.first(),
                ).apply {
                    uris.drop(1).forEach { uri -> addItem(ClipData.Item(uri)) }
                }
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(
                    shareIntent,
                    "Поделиться изображениями",
                )
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                context.startActivity(chooser)
            }.isSuccess
        }
        // On success the files stay in the cache for the receiving app, and they are removed only
        // when the chooser could not start.
        if (!result) files.forEach(File::delete)
        result
    } catch (error: CancellationException) {
        files.forEach(File::delete)
        throw error
    } catch (_: Exception) {
        files.forEach(File::delete)
        false
    }
}
