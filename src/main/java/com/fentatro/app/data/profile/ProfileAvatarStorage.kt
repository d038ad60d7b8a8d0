/*
 * Copies an image the user picked into app-private storage and turns it into a file ready for
 * upload. prepare streams the source into a temp file and reads only its header. It then either
 * renames that file, when the type is accepted as it is and the size fits the limit, or writes a
 * downscaled JPEG. On any failure it deletes whatever it created. withUploadOperation serializes
 * work through one mutex, and discard and clearLocalCopies remove files afterwards.
 */
package com.fentatro.app.data.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Singleton scope means every injected user shares the one uploadMutex below.
 */
@Singleton
class ProfileAvatarStorage @Inject internal constructor(
    @param:ApplicationContext context: Context,
) {
    private val applicationContext = context.applicationContext
    private val avatarDirectory = File(applicationContext.filesDir, "profile_avatars")
    private val migratedAccountAvatarRoot = File(
        applicationContext.filesDir,
        "profile_avatar_accounts",
    )
    private val uploadMutex = Mutex()

    /**
     * The mutex is not reentrant, so a block that calls withUploadOperation again suspends
     * forever.
     */
    internal suspend fun <T> withUploadOperation(block: suspend ProfileAvatarStorage.() -> T): T =
        uploadMutex.withLock { block() }

    internal suspend fun prepare(source: Uri): PreparedProfileAvatar = withContext(Dispatchers.IO) {
        ensureAvatarDirectory()
        // The temp file lives in avatarDirectory so that renameTo below stays within one
        // directory, and discard's .tmp sweep finds leftovers.
        val temporarySource = File.createTempFile("avatar-source-", ".tmp", avatarDirectory)
        // Declared outside the try so the outer catch can also remove a partly written JPEG.
        var resizedDestination: File? = null
        // Copying stops with ProfileAvatarTooLargeException past 16_777_216 bytes, and a null
        // stream becomes an IOException; the outer catch then deletes the temp file.
        try {
            (
                applicationContext.contentResolver.openInputStream(source)?.buffered()
                    ?: throw IOException("Unable to open the selected image")
                )
                .use { input ->
                    temporarySource.outputStream().buffered().use { output ->
                        copyProfileAvatarBytes(
                            source = input,
                            target = output,
                            maximumBytes = 16_777_216L,
                        )
                    }
                }
            // A bounds-only decode reads the header without allocating pixels; a width or height
            // of zero or less means the bytes are not a decodable image.
            val sourceOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(temporarySource.absolutePath, sourceOptions)
            if (sourceOptions.outWidth <= 0 || sourceOptions.outHeight <= 0) {
                throw InvalidProfileAvatarException()
            }
            val sourceMimeType = sourceOptions.outMimeType?.lowercase(Locale.ROOT)
            // For example, a 1.5 MB PNG is kept with a .png name, while a 3 MB JPEG or any other
            // type goes on to be re-encoded.
            if (sourceMimeType in SERVER_PROFILE_AVATAR_MIME_TYPES &&
                temporarySource.length() <= MAX_PROFILE_AVATAR_UPLOAD_BYTES
            ) {
                val version = UUID.randomUUID()
                // sourceMimeType cannot be null here, because null is not in the set, so the !!
                // below holds.
                val destination = File(
                    avatarDirectory,
                    "avatar-$version.${profileAvatarExtension(sourceMimeType!!)}",
                )
                // A successful rename moves the temp file, so on this path nothing is left to
                // delete.
                if (!temporarySource.renameTo(destination)) {
                    throw IOException("Unable to prepare the selected image")
                }
                return@withContext PreparedProfileAvatar(
                    file = destination,
                    mimeType = sourceMimeType,
                    filename = destination.name,
                )
            }
            val bitmap = decodeBoundedProfileAvatar(temporarySource)
                ?: throw InvalidProfileAvatarException()
            try {
                val version = UUID.randomUUID()
                try {
                    val destination = File(avatarDirectory, "avatar-$version.jpg")
                    resizedDestination = destination
                    if (!writeBoundedJpeg(bitmap, destination)) {
                        throw ProfileAvatarTooLargeException(MAX_PROFILE_AVATAR_UPLOAD_BYTES)
                    }
                    // The temp source is removed only once the JPEG is fully written.
                    temporarySource.delete()
                    return@withContext PreparedProfileAvatar(
                        file = destination,
                        mimeType = "image/jpeg",
                        filename = destination.name,
                    )
                } catch (error: Throwable) {
                    // The error is rethrown so the finally still recycles the bitmap and the outer
                    // catch deletes the temp file.
                    resizedDestination?.delete()
                    throw error
                }
            } finally {
                // This runs after the successful return too; the result keeps only the file, not
                // the bitmap.
                bitmap.recycle()
            }
        } catch (error: Throwable) {
            temporarySource.delete()
            resizedDestination?.delete()
            throw error
        }
    }

    internal suspend fun discard(avatar: PreparedProfileAvatar) {
        withContext(Dispatchers.IO) {
            // After the prepared file is deleted, every .tmp file in the directory is swept as
            // well, such as sources left by earlier prepare calls.
            deleteOwnedAvatarFile(avatar.file)
            avatarDirectory.listFiles().orEmpty()
                .filter { file -> file.isFile && file.name.endsWith(".tmp") }
                .forEach(::deleteOwnedAvatarFile)
        }
    }

    internal fun isAppOwnedAvatarUri(value: String): Boolean {
        // Returns true only for content URIs of this app's fileprovider authority whose first path
        // segment names one of the two avatar roots.
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return false
        return uri.scheme.equals("content", ignoreCase = true) &&
            uri.authority == "${applicationContext.packageName}.fileprovider" &&
            uri.pathSegments.firstOrNull() in setOf("profile_avatars", "profile_avatar_accounts")
    }

    internal suspend fun clearLocalCopies(): Boolean = withContext(Dispatchers.IO) {
        clearPrivateDirectoryContents(avatarDirectory)
        clearPrivateDirectoryContents(migratedAccountAvatarRoot)
    }

    private fun ensureAvatarDirectory() {
        // The second isDirectory check covers the case where the directory appears between the
        // checks and mkdirs returns false.
        if (!avatarDirectory.isDirectory && !avatarDirectory.mkdirs() && !avatarDirectory.isDirectory) {
            throw IOException("Unable to create profile avatar directory")
        }
    }

    private fun deleteOwnedAvatarFile(file: File): Boolean {
        // Canonical paths resolve links and "..". Only a file whose real parent is avatarDirectory
        // is deleted, so files in subdirectories or the accounts root return false. A file that is
        // already missing counts as success.
        val directory = runCatching { avatarDirectory.canonicalFile }.getOrNull() ?: return false
        val target = runCatching { file.canonicalFile }.getOrNull() ?: return false
        return target.parentFile == directory && (!target.exists() || target.delete())
    }
}

/** Image types the server takes as they are; anything else is re-encoded as JPEG. */
private val SERVER_PROFILE_AVATAR_MIME_TYPES = setOf("image/jpeg", "image/png", "image/webp")

/** Longest side, in pixels, of a re-encoded avatar. */
private const val MAX_PROFILE_AVATAR_DIMENSION = 1024

/**
 * The upload limit of 2 MiB; at or below it an accepted type also skips re-encoding.
 */
private const val MAX_PROFILE_AVATAR_UPLOAD_BYTES = 2_097_152L

/**
 * Only called with members of SERVER_PROFILE_AVATAR_MIME_TYPES, so else covers image/jpeg.
 */
private fun profileAvatarExtension(mimeType: String): String = when (mimeType) {
    "image/png" -> "png"
    "image/webp" -> "webp"
    else -> "jpg"
}

/**
 * Copies the stream and throws ProfileAvatarTooLargeException as soon as more than maximumBytes
 * arrive.
 */
private fun copyProfileAvatarBytes(source: InputStream, target: OutputStream, maximumBytes: Long) {
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    var total = 0L
    while (true) {
        val read = source.read(buffer)
        if (read < 0) break
        total += read
        // The check comes before the write, so target never receives more than maximumBytes.
        if (total > maximumBytes) throw ProfileAvatarTooLargeException(maximumBytes)
        target.write(buffer, 0, read)
    }
}

/**
 * Decodes with a power-of-two sample size, then scales so the longer side is at most
 * MAX_PROFILE_AVATAR_DIMENSION. Null when the file is not a decodable image.
 */
private fun decodeBoundedProfileAvatar(file: File): Bitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sampleSize = 1
    // Example: 4000×3000 gives 4000/2 = 2000 ≥ 1024, so the sample size becomes 2; then 4000/4 =
    // 1000 < 1024 stops the loop, and the decode is about 2000×1500.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= MAX_PROFILE_AVATAR_DIMENSION) {
        sampleSize *= 2
    }
    val decoded = BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sampleSize },
    ) ?: return null
    val longerSide = maxOf(decoded.width, decoded.height)
    if (longerSide <= MAX_PROFILE_AVATAR_DIMENSION) return decoded
    // Continuing the example, the scale is 1024/2000 = 0.512, which gives 1024×768; coerceAtLeast
    // keeps very thin images at one pixel or more.
    val scale = MAX_PROFILE_AVATAR_DIMENSION.toFloat() / longerSide
    val scaled = Bitmap.createScaledBitmap(
        decoded,
        (decoded.width * scale).toInt().coerceAtLeast(1),
        (decoded.height * scale).toInt().coerceAtLeast(1),
        true,
    )
    // createScaledBitmap can hand back the same bitmap, and that one must not be recycled.
    if (scaled !== decoded) decoded.recycle()
    return scaled
}

/**
 * Writes the bitmap as JPEG at falling quality until it fits the upload limit. False when even the
 * lowest quality is too large; nothing is written then.
 */
private fun writeBoundedJpeg(bitmap: Bitmap, destination: File): Boolean {
    // Each attempt compresses into memory, so an attempt that is too large never touches disk.
    for (quality in listOf(90, 80, 70, 60, 50)) {
        val bytes = ByteArrayOutputStream()
        // A failed compress gives false, which prepare reports as ProfileAvatarTooLargeException.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes)) return false
        if (bytes.size() <= MAX_PROFILE_AVATAR_UPLOAD_BYTES) {
            destination.outputStream().use { bytes.writeTo(it) }
            return true
        }
    }
    return false
}

/**
 * Deletes everything inside the directory but keeps the directory. True when nothing is left.
 */
private fun clearPrivateDirectoryContents(directory: File): Boolean =
    directory.listFiles().orEmpty().fold(true) { cleared, file -> file.deleteRecursively() && cleared }
