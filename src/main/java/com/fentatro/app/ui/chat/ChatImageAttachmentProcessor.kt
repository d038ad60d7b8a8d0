/*
 * Turns picked or stored chat images into compressed files under the app's private chat_images
 * directory, and removes them again. prepareChatImage decodes a content URI with a 2048 px edge
 * cap, and combineChatImages draws several stored images onto one two-column board. Both hand
 * their bitmap to preparedImageFromBitmap, which writes a uniquely named PNG or JPEG and returns
 * its file URI as a PreparedChatImage. Later calls read those file URIs back as raw bytes or as a
 * base64 data URL, or delete them. Each decoded bitmap is recycled in a finally block once it has
 * been drawn or compressed.
 */
package com.fentatro.app.ui.chat

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Base64OutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Matches the upper bound that combineChatImages accepts.
 */
internal const val MAX_CHAT_IMAGE_ATTACHMENTS = 4

internal fun prepareChatImage(
    context: Context,
    uri: Uri,
    fallbackMimeType: String,
    outputDirectory: File? = null,
): PreparedChatImage {
    val contentResolver = context.contentResolver
    val bitmap = decodeBoundedBitmap(contentResolver, uri)
        ?: error("Не удалось декодировать изображение")
    return try {
        // PNG is chosen when the decoded bitmap has an alpha channel, so that transparency
        // survives; other images become JPEG at quality 88.
        val hasAlpha = bitmap.hasAlpha()
        val mimeType = (if (hasAlpha) "image/png" else "image/jpeg").ifBlank { fallbackMimeType }
        preparedImageFromBitmap(
            context = context,
            bitmap = bitmap,
            format = if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
            quality = CHAT_IMAGE_JPEG_QUALITY,
            mimeType = mimeType,
            filenamePrefix = "attachment",
            outputDirectory = outputDirectory,
        )
    } finally {
        // The bitmap is only needed until it has been compressed to disk, so it is freed whether
        // writing succeeded or threw.
        bitmap.recycle()
    }
}

// Lays the previews out in a two-column grid, each cell marked with a numbered badge.
internal fun combineChatImages(
    context: Context,
    previews: List<ChatImagePreview>,
    outputDirectory: File? = null,
): PreparedChatImage {
    require(previews.size in 2..4)
    val columns = 2
    // Ceiling division: 2 previews give 1 row (2048x1024), while 3 or 4 give 2 rows (2048x2048).
    // With 3 previews the fourth cell keeps the background fill.
    val rows = (previews.size + columns - 1) / columns
    val cellPx = 1024
    val borderPx = 8
    val output = Bitmap.createBitmap(cellPx * columns, cellPx * rows, Bitmap.Config.ARGB_8888)
    return try {
        val canvas = Canvas(output)
        canvas.drawColor(Color.rgb(24, 26, 31))
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(210, 18, 20, 25)
        }
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = 42f
            isFakeBoldText = true
        }
        previews.forEachIndexed { index, preview ->
            val source = decodeBoundedFile(
                file = File(URI(preview.localUri)),
                maxEdgePx = cellPx,
            ) ?: error("Не удалось подготовить ${preview.filename}")
            val column = index % columns
            val row = index / columns
            val cell = RectF(
                column * cellPx.toFloat(),
                row * cellPx.toFloat(),
                (column + 1) * cellPx.toFloat(),
                (row + 1) * cellPx.toFloat(),
            )
            val target = fitCenterInside(
                source = source,
                cell = cell,
                insetPx = borderPx.toFloat(),
            )
            try {
                canvas.drawBitmap(source, null, target, paint)
                // The badge centre sits 46 px in from the cell's top-left corner with a 30 px
                // radius. The text baseline at y + 15 roughly centres the 42 px digit vertically.
                val x = cell.left + 46f
                val y = cell.top + 46f
                canvas.drawCircle(x, y, 30f, badgePaint)
                canvas.drawText((index + 1).toString(), x, y + 15f, numberPaint)
            } finally {
                source.recycle()
            }
        }
        preparedImageFromBitmap(
            context = context,
            bitmap = output,
            format = Bitmap.CompressFormat.JPEG,
            quality = 90,
            mimeType = "image/jpeg",
            filenamePrefix = "attachment-board",
            outputDirectory = outputDirectory,
        )
    } finally {
        // Freed after the board has been compressed, including when a preview fails to decode and
        // error() throws.
        output.recycle()
    }
}

private const val CHAT_IMAGE_MAX_EDGE = 2_048

private const val CHAT_IMAGE_JPEG_QUALITY = 88

internal fun preparedChatImageFromLocal(localUri: String): PreparedChatImage {
    // Only maps the file extension to a MIME type, with no decoding; anything other than png or
    // webp is reported as JPEG.
    val file = File(URI(localUri))
    val mimeType = when (file.extension.lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }
    return PreparedChatImage(
        localUri = file.toURI().toString(),
        mimeType = mimeType,
    )
}

internal fun privateChatImageDataUrlFromLocal(localUri: String): String {
    val file = File(URI(localUri))
    // In this function only png keeps PNG encoding; every other extension, including webp, is
    // re-encoded as JPEG.
    val mimeType = when (file.extension.lowercase()) {
        "png" -> "image/png"
        else -> "image/jpeg"
    }
    val bitmap = decodeBoundedFile(
        file = file,
        maxEdgePx = PRIVATE_CHAT_PREVIEW_MAX_EDGE,
    ) ?: error("Не удалось подготовить приватное изображение")
    try {
        // Base64 is written straight into this buffer while compressing, so no separate byte array
        // of the raw image is built. The 384 KiB value is only the initial capacity.
        val encoded = ByteArrayOutputStream(384 * 1024)
        val format = if (mimeType == "image/png") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        // use closes the encoder before the buffer is read, which flushes the final base64 group
        // and its padding.
        val compressed = Base64OutputStream(encoded, Base64.NO_WRAP)
            .use { encoder -> bitmap.compress(format, PRIVATE_CHAT_PREVIEW_QUALITY, encoder) }
        check(compressed) { "Не удалось подготовить приватное изображение" }
        return "data:$mimeType;base64,${encoded.toString(Charsets.US_ASCII.name())}"
    } finally {
        bitmap.recycle()
    }
}

private const val PRIVATE_CHAT_PREVIEW_MAX_EDGE = 1_280

private const val PRIVATE_CHAT_PREVIEW_QUALITY = 84

/**
 * Loads the whole file into memory.
 */
internal fun preparedChatImageBytes(prepared: PreparedChatImage): ByteArray = File(URI(prepared.localUri)).readBytes()

// Deletes only files inside the chat image root, then prunes directories left empty.
internal fun deleteChatImageFiles(context: Context, localUris: Collection<String>) {
    // If the root cannot be canonicalized, nothing is deleted.
    val imageRoot = runCatching {
        File(context.filesDir, "chat_images").canonicalFile
    }.getOrNull() ?: return
    for (localUri in localUris.distinct()) {
        runCatching {
            val file = File(URI(localUri)).canonicalFile
            // Both paths are canonical, so ".." segments or links that resolve outside chat_images
            // fail the prefix check and are skipped. Failures for one URI are swallowed by
            // runCatching and do not stop the loop.
            if (!file.isFile || !file.toPath().startsWith(imageRoot.toPath())) return@runCatching
            if (!file.delete()) return@runCatching
            var directory = file.parentFile
            // Walks upward and deletes each parent that became empty, stopping at the first
            // non-empty one or at imageRoot, which itself is kept.
            while (directory != null && directory != imageRoot) {
                val isEmpty = directory.list().isNullOrEmpty()
                if (!isEmpty || !directory.delete()) return@runCatching
                directory = directory.parentFile
            }
        }
    }
}

private fun preparedImageFromBitmap(
    context: Context,
    bitmap: Bitmap,
    format: Bitmap.CompressFormat,
    quality: Int,
    mimeType: String,
    filenamePrefix: String,
    outputDirectory: File?,
): PreparedChatImage {
    val extension = if (mimeType == "image/png") "png" else "jpg"
    val privateRoot = File(context.filesDir, "chat_images").canonicalFile
    val directory = (outputDirectory ?: privateRoot).canonicalFile
    // outputDirectory must resolve to chat_images or somewhere beneath it, otherwise an
    // IllegalArgumentException is thrown.
    require(directory.toPath().startsWith(privateRoot.toPath())) {
        "Unsafe chat image directory"
    }
    if (!directory.isDirectory) {
        check(directory.mkdirs()) { "Unable to create chat image directory" }
    }
    // A random UUID in the name keeps repeated calls with the same prefix from overwriting each
    // other.
    val file = File(directory, "$filenamePrefix-${UUID.randomUUID()}.$extension")
    try {
        file.outputStream().buffered().use { output ->
            check(bitmap.compress(format, quality, output)) { "Не удалось подготовить изображение" }
        }
        return PreparedChatImage(
            localUri = file.toURI().toString(),
            mimeType = mimeType,
        )
    } catch (error: Throwable) {
        // A half-written file is removed before the original error is rethrown.
        runCatching { file.delete() }
        throw error
    }
}

private fun decodeBoundedFile(
    file: File,
    maxEdgePx: Int,
): Bitmap? {
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // The bounds-only pass reads just the dimensions. An unreadable file leaves them at or below
    // zero, and null is returned.
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Doubles the sample size until both edges fit. A 5000x3000 file with maxEdgePx 2048 tries 1
    // and 2, then stops at 4, decoding about 1250x750.
    while (
        bounds.outWidth / sampleSize > maxEdgePx ||
        bounds.outHeight / sampleSize > maxEdgePx
    ) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeFile(file.absolutePath, options)
}

private fun fitCenterInside(
    source: Bitmap,
    cell: RectF,
    insetPx: Float,
): RectF {
    val availableWidth = cell.width() - insetPx * 2f
    val availableHeight = cell.height() - insetPx * 2f
    // The smaller ratio keeps the whole image visible and can enlarge small images. An 800x400
    // source in a 1024 cell with an 8 px inset scales by 1.26 to 1008x504, placed at left 8 and
    // top 260 within the cell.
    val scale = min(availableWidth / source.width, availableHeight / source.height)
    val width = source.width * scale
    val height = source.height * scale
    val left = cell.left + (cell.width() - width) / 2f
    val top = cell.top + (cell.height() - height) / 2f
    return RectF(left, top, left + width, top + height)
}

private fun decodeBoundedBitmap(
    contentResolver: ContentResolver,
    uri: Uri,
): Bitmap? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val source = ImageDecoder.createSource(contentResolver, uri)
        // A 4000x3000 image gives scale 0.512 and a target of 2048x1536; images already within
        // 2048 px are left at full size.
        return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
            val width = info.size.width.coerceAtLeast(1)
            val height = info.size.height.coerceAtLeast(1)
            val scale = CHAT_IMAGE_MAX_EDGE.toFloat() / maxOf(width, height)
            if (scale < 1f) {
                decoder.setTargetSize(
                    (width * scale).roundToInt().coerceAtLeast(1),
                    (height * scale).roundToInt().coerceAtLeast(1),
                )
            }
            // Requests a software-allocated bitmap instead of one the decoder might place in
            // hardware memory.
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
    }
    val bounds = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // The bounds pass consumes the stream, so the URI is opened a second time for the real decode.
    // Null from openInputStream leaves the bounds unset and yields null.
    contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, bounds)
    }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    while (
        bounds.outWidth / sampleSize > CHAT_IMAGE_MAX_EDGE ||
        bounds.outHeight / sampleSize > CHAT_IMAGE_MAX_EDGE
    ) {
        sampleSize *= 2
    }
    val options = BitmapFactory.Options().apply {
        inSampleSize = sampleSize
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return contentResolver.openInputStream(uri)?.use { input ->
        BitmapFactory.decodeStream(input, null, options)
    }
}
