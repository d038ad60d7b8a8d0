/*
 * Serves random-access reads of one remote video over HTTP Range requests, caching fixed-size
 * aligned chunks so repeated reads of the same bytes cost no new download. readAt and size take
 * readLock, find or fetch the covering chunk through fetchChunk and executeRangeRequest, and copy
 * from it. A 206 reply fills one chunk, a 416 reply marks end of data, and a 200 reply that
 * ignored the Range replaces every chunk with one bounded whole body. Each path learns the total
 * size once and rejects later disagreement. close may run on another thread and cancels the
 * in-flight call.
 */
package com.fentatro.app.ui.chat

import com.fentatro.app.data.auth.AuthSessionTag
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * byteBudgetBytes caps the sum of body bytes read over the reader's whole life, not per request,
 * so cached chunks are the only way to reread without spending budget.
 */
class AuthenticatedVideoRangeReader(
    private val httpClient: OkHttpClient,
    url: String,
    private val authSessionTag: AuthSessionTag,
    private val byteBudgetBytes: Long = 12_582_912L,
    private val chunkSizeBytes: Int = 262_144,
    /**
     * Cap on a complete `200 OK` body returned for a ranged request; a
     * genuine HTTP 206 is bounded by [byteBudgetBytes] instead.
     */
    private val ignoredRangeResponseCapBytes: Long = 2_097_152L
) : Closeable {
    private companion object {
        // Sentinel for a total size that has not been learned yet.
        const val UNKNOWN_SIZE = -1L
    }

    /**
     * An unparseable URL fails at construction, before any lock or state exists.
     */
    private val httpUrl = url.toHttpUrlOrNull()
        ?: throw VideoRangeDataSourceException(
            kind = VideoRangeFailureKind.INVALID_URL,
            message = "Video URL must use HTTP or HTTPS"
        )
    /**
     * Serializes readAt and size, and so every fetch; downloadedBytes, which is not atomic, is
     * only changed under it.
     */
    private val readLock = ReentrantLock()
    internal val closed = AtomicBoolean(false)
    /**
     * Holds the single in-flight call so close can cancel it from another thread.
     */
    internal val activeCall = AtomicReference<Call?>()
    private val totalSizeBytes = AtomicLong(UNKNOWN_SIZE)
    /**
     * Keyed by aligned chunk start; a stored chunk can be shorter than chunkSizeBytes when the
     * budget or the end of the video cut the request short.
     */
    private val chunks = ConcurrentHashMap<Long, ByteArray>()
    /**
     * Set once a server answers 200; from then on every read is served from it and chunks stay
     * empty.
     */
    private val wholeBody = AtomicReference<ByteArray?>()
    private var downloadedBytes = 0L

    init {
        // Each default value is also the largest value the constructor accepts.
        require(byteBudgetBytes in 1..12_582_912L)
        require(chunkSizeBytes > 0)
        require(ignoredRangeResponseCapBytes in 1..2_097_152L)
    }

    fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        size: Int
    ): Int = readLock.withLock {
        ensureOpen()
        validateRead(position, buffer, offset, size)
        // A zero-length read returns 0 even past the end, before any network use.
        if (size == 0) return@withLock 0

        val exactBody = wholeBody.get()
        if (exactBody != null) {
            return@withLock copyFromWholeBody(exactBody, position, buffer, offset, size)
        }

        // A read starting at or past a known end reports -1 without fetching.
        knownTotalSize()?.let { total ->
            if (position >= total) return@withLock -1
        }

        var position = position
        var offset = offset
        var remaining = size
        var copied = 0
        // Loops across chunk boundaries until the request is filled, returning a short count when
        // the data ends partway.
        while (remaining > 0) {
            ensureOpen()
            // The whole body may have been installed by a fetch in an earlier iteration; its -1
            // becomes the count already copied when that count is non-zero.
            wholeBody.get()?.let { exact ->
                return@withLock copyFromWholeBody(exact, position, buffer, offset, remaining).let { result ->
                    if (result < 0) if (copied == 0) -1 else copied else copied + result
                }
            }

            knownTotalSize()?.let { total ->
                if (position >= total) return@withLock if (copied == 0) -1 else copied
            }

            // With the default 262,144-byte chunks, position 300,000 gives chunkStart 262,144 and
            // localOffset 37,856.
            val chunkStart = alignedChunkStart(position)
            val localOffset = (position - chunkStart).toInt()
            var chunk = chunks[chunkStart]
            // A cached chunk too short for this offset is fetched again from the same start,
            // replacing the short entry.
            if (chunk == null || localOffset >= chunk.size) {
                chunk = fetchChunk(chunkStart) ?: return@withLock if (copied == 0) -1 else copied
                // A fetch can switch to the complete-representation fallback;
                // read from that body when it did.
                wholeBody.get()?.let { exact ->
                    return@withLock copyFromWholeBody(exact, position, buffer, offset, remaining).let { result ->
                        if (result < 0) if (copied == 0) -1 else copied else copied + result
                    }
                }
                // Reached when even a fresh fetch returned fewer bytes than the offset needs,
                // which can happen when the remaining budget shrank the request.
                if (localOffset >= chunk.size) {
                    throw failure(
                        kind = VideoRangeFailureKind.RESPONSE_BODY_MISMATCH,
                        message = "Range response did not cover the requested byte"
                    )
                }
            }
            // Copies only up to the end of this chunk; the next iteration continues at the
            // following aligned start.
            val source = minOf(chunk.size - localOffset, remaining)
            chunk.copyInto(
                destination = buffer,
                destinationOffset = offset,
                startIndex = localOffset,
                endIndex = localOffset + source
            )
            copied += source
            remaining -= source
            offset += source
            position += source
        }
        copied
    }

    /**
     * Learns the total by fetching chunk 0 when it is unknown; a 416 for byte 0 makes the total 0
     * and size returns 0.
     */
    fun size(): Long = readLock.withLock {
        ensureOpen()
        knownTotalSize()?.let { return@withLock it }
        fetchChunk(0L)
        knownTotalSize()
            ?: throw failure(VideoRangeFailureKind.RESPONSE_BODY_MISMATCH, "Video size was not reported")
    }

    /**
     * Does not take readLock, so it can interrupt a blocked read; compareAndSet makes a second
     * close a no-op.
     */
    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        // Cancelling makes a blocked execute throw IOException, which executeRangeRequest reports
        // as CLOSED.
        activeCall.getAndSet(null)?.cancel()
        chunks.clear()
        wholeBody.set(null)
    }

    /**
     * Returns null only for end of data: a start at or past a known total, or a 416 reply.
     */
    private fun fetchChunk(start: Long): ByteArray? {
        ensureOpen()
        knownTotalSize()?.let { total -> if (start >= total) return null }
        val remainingBudget = byteBudgetBytes - downloadedBytes
        if (remainingBudget <= 0L) throw budgetExceeded()
        // The request shrinks to what the budget still allows; with 82,912 bytes left, a
        // 262,144-byte chunk is asked for as only 82,912 bytes.
        val requestedBytes = minOf(chunkSizeBytes.toLong(), remainingBudget)
        val requestedEnd = inclusiveEnd(start, requestedBytes)
        // Clamps to the last byte once the total is known, so the server's Content-Range end is
        // predictable.
        val boundedEnd = knownTotalSize()?.let { total -> minOf(requestedEnd, total - 1L) } ?: requestedEnd
        val fetched = executeRangeRequest(start, boundedEnd)
        ensureOpen()
        // Done before storing bytes so a total conflicting with an earlier reply throws and
        // nothing is cached.
        learnTotalSize(fetched.totalSize)
        if (fetched.eof) return null

        return if (fetched.wholeBody) {
            // Once the origin refuses ranged delivery, all previously-windowed
            // bytes have been superseded by one bounded complete representation.
            chunks.clear()
            wholeBody.set(fetched.bytes)
            // close may have cleared the maps while this fetch ran; the store is undone so a
            // closed reader keeps no data.
            if (closed.get()) {
                wholeBody.set(null)
                ensureOpen()
            }
            fetched.bytes
        } else {
            chunks[start] = fetched.bytes
            if (closed.get()) {
                chunks.clear()
                ensureOpen()
            }
            fetched.bytes
        }
    }

    private fun executeRangeRequest(start: Long, end: Long): FetchedRange {
        val request = Request.Builder()
            .url(httpUrl)
            .get()
            // Internal request metadata, not an HTTP header.
            .tag(AuthSessionTag::class.java, authSessionTag)
            .header("Accept", VIDEO_MEDIA_ACCEPT_HEADER)
            .header("Accept-Encoding", "identity")
            .header("Range", "bytes=$start-$end")
            .build()
        val call = httpClient.newCall(request)
        installActiveCall(call)
        // Every path, including exceptions, reaches the finally block, so the call slot is freed
        // for the next request.
        try {
            return call.execute().use { response ->
                when (response.code) {
                    206 -> readPartialResponse(response, start, end)
                    200 -> readIgnoredRangeResponse(response)
                    416 -> readUnsatisfiedRangeResponse(response, start)
                    else -> throw VideoRangeDataSourceException(
                        kind = VideoRangeFailureKind.HTTP_STATUS,
                        message = "Video range request failed with HTTP ${response.code}",
                        httpStatus = response.code
                    )
                }
            }
        } catch (error: VideoRangeDataSourceException) {
            // Failures already classified by the response readers pass through with their own kind
            // instead of being wrapped as NETWORK_IO.
            throw error
        } catch (cause: IOException) {
            // An I/O error after close is most likely the cancellation from close and is reported
            // as CLOSED.
            if (closed.get()) throw closedFailure(cause)
            throw VideoRangeDataSourceException(
                kind = VideoRangeFailureKind.NETWORK_IO,
                message = "Video range request failed",
                cause = cause
            )
        } finally {
            // Clears the slot only if it still holds this call, since close may already have
            // emptied it.
            activeCall.compareAndSet(call, null)
        }
    }

    private fun readPartialResponse(response: Response, requestedStart: Long, requestedEnd: Long): FetchedRange {
        validateVideoContentType(response)
        val header = response.header("Content-Range")
        val range = parseSatisfiedContentRange(header) ?: throw invalidContentRange(header)
        // The server must start exactly at the requested byte and end at the requested end or the
        // last byte of the video, whichever comes first; for bytes=0-262143 of a 100,000-byte
        // video only 0-99999/100000 passes.
        val expectedEnd = minOf(requestedEnd, range.total - 1L)
        if (
            range.start != requestedStart ||
            range.end > requestedEnd ||
            range.end >= range.total ||
            range.end != expectedEnd
        ) {
            throw invalidContentRange(header)
        }
        // Checked before reading the body, so a conflicting total costs no budget.
        validateKnownTotal(range.total, header)
        val expectedLength = range.end - range.start + 1L
        // Guards the Int conversion below and refuses a range the remaining budget cannot hold.
        if (expectedLength > 0x7FFF_FFFFL || expectedLength > byteBudgetBytes - downloadedBytes) {
            throw budgetExceeded()
        }
        val bytes = readExactBody(response.body, expectedLength.toInt())
        return FetchedRange(bytes = bytes, totalSize = range.total)
    }

    private fun readIgnoredRangeResponse(response: Response): FetchedRange {
        validateVideoContentType(response)
        val body = response.body
        // contentLength is -1 when the size is not declared, which falls through both checks to
        // the capped stream reader.
        val declaredLength = body.contentLength()
        if (declaredLength > ignoredRangeResponseCapBytes) throw ignoredRangeTooLarge()
        if (declaredLength > byteBudgetBytes - downloadedBytes) throw budgetExceeded()
        val bytes = if (declaredLength >= 0L) {
            readExactBody(body, declaredLength.toInt())
        } else {
            readCappedWholeBody(body)
        }
        val size = bytes.size.toLong()
        validateKnownTotal(size, header = null)
        return FetchedRange(bytes = bytes, totalSize = size, wholeBody = true)
    }

    private fun readUnsatisfiedRangeResponse(response: Response, requestedStart: Long): FetchedRange {
        val header = response.header("Content-Range")
        val total = parseUnsatisfiedContentRange(header) ?: throw invalidContentRange(header)
        // A 416 is only accepted as end of data when the requested start really is at or past the
        // reported total.
        if (requestedStart < total) throw invalidContentRange(header)
        validateKnownTotal(total, header)
        return FetchedRange(bytes = ByteArray(0), totalSize = total, eof = true)
    }

    private fun validateVideoContentType(response: Response) {
        // Prefers the raw header and falls back to the body's parsed media type.
        val contentType = response.header("Content-Type") ?: response.body.contentType()?.toString()
        if (!isCompatibleMediaContentType(contentType, ChatMediaKind.Video)) {
            throw VideoRangeDataSourceException(
                kind = VideoRangeFailureKind.UNSUPPORTED_CONTENT_TYPE,
                message = "Range response is not video media",
                responseContentType = contentType
            )
        }
    }

    private fun readExactBody(body: ResponseBody, expectedLength: Int): ByteArray {
        val declaredLength = body.contentLength()
        // An undeclared length (-1) skips this check and relies on the stream ending at the right
        // point.
        if (declaredLength >= 0L && declaredLength != expectedLength.toLong()) {
            throw failure(
                kind = VideoRangeFailureKind.RESPONSE_BODY_MISMATCH,
                message = "Range body length did not match Content-Range"
            )
        }
        if (expectedLength > byteBudgetBytes - downloadedBytes) throw budgetExceeded()
        val bytes = ByteArray(expectedLength)
        body.byteStream().use { input ->
            var written = 0
            while (written < bytes.size) {
                val read = input.read(bytes, written, bytes.size - written)
                if (read < 0) {
                    throw failure(
                        kind = VideoRangeFailureKind.RESPONSE_BODY_MISMATCH,
                        message = "Range response ended before its declared boundary"
                    )
                }
                // Zero-byte reads retry without counting; only bytes actually received are charged
                // to the budget.
                if (read == 0) continue
                downloadedBytes += read.toLong()
                written += read
            }
        }
        return bytes
    }

    private fun readCappedWholeBody(body: ResponseBody): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        val bytes: ByteArray
        body.byteStream().use { input ->
            while (true) {
                val remainingBudget = byteBudgetBytes - downloadedBytes
                if (remainingBudget <= 0L) throw budgetExceeded()
                // Allows one byte past the cap so an oversized body is detected rather than
                // silently truncated at exactly the cap.
                val remainingCap = ignoredRangeResponseCapBytes + 1L - output.size()
                if (remainingCap <= 0L) throw ignoredRangeTooLarge()
                val read = input.read(
                    buffer,
                    0,
                    minOf(buffer.size.toLong(), minOf(remainingBudget, remainingCap)).toInt()
                )
                if (read < 0) {
                    bytes = output.toByteArray()
                    break
                }
                if (read == 0) continue
                downloadedBytes += read.toLong()
                output.write(buffer, 0, read)
                if (output.size() > ignoredRangeResponseCapBytes) throw ignoredRangeTooLarge()
            }
        }
        return bytes
    }

    private fun installActiveCall(call: Call) {
        ensureOpen()
        // A second call while one is in flight means reads were not serialized, and fails instead
        // of overwriting the slot.
        check(activeCall.compareAndSet(null, call)) { "Range reads must be serialized" }
        // Covers close running between ensureOpen and the install, when close saw an empty slot
        // and cancelled nothing.
        if (closed.get()) {
            activeCall.compareAndSet(call, null)
            call.cancel()
            ensureOpen()
        }
    }

    private fun validateRead(position: Long, buffer: ByteArray, offset: Int, size: Int) {
        // Written as size > buffer.size - offset so the bound check cannot overflow Int.
        if (
            position < 0L ||
            offset < 0 ||
            size < 0 ||
            offset > buffer.size ||
            size > buffer.size - offset
        ) {
            throw failure(VideoRangeFailureKind.INVALID_READ, "Invalid video byte range")
        }
    }

    private fun copyFromWholeBody(
        body: ByteArray,
        position: Long,
        destination: ByteArray,
        offset: Int,
        size: Int
    ): Int {
        // position is below body.size, an Int, once past this line, so the toInt conversions below
        // are exact.
        if (position >= body.size) return -1
        val source = minOf(size, body.size - position.toInt())
        body.copyInto(
            destination = destination,
            destinationOffset = offset,
            startIndex = position.toInt(),
            endIndex = position.toInt() + source
        )
        return source
    }

    /**
     * Rounds down to a multiple of chunkSizeBytes so every read inside one chunk maps to the same
     * cache key.
     */
    private fun alignedChunkStart(position: Long): Long = position - position % chunkSizeBytes

    private fun knownTotalSize(): Long? = totalSizeBytes.get().takeIf { it != UNKNOWN_SIZE }

    private fun validateKnownTotal(total: Long, header: String?) {
        // A negative representation size is never valid.
        if (total < 0L) throw invalidContentRange(header)
        val known = knownTotalSize()
        // Any reply whose total disagrees with the first learned total is rejected, so the cached
        // chunks never mix two versions.
        if (known != null && known != total) throw invalidContentRange(header)
    }

    /**
     * Sets the total only while unknown; the loop retries if the compareAndSet loses, then
     * rechecks for equality.
     */
    private fun learnTotalSize(total: Long) {
        while (true) {
            val known = totalSizeBytes.get()
            if (known == total) return
            if (known != UNKNOWN_SIZE) throw invalidContentRange(null)
            if (totalSizeBytes.compareAndSet(UNKNOWN_SIZE, total)) return
        }
    }

    private fun ensureOpen() {
        if (closed.get()) throw closedFailure()
    }

    private fun invalidContentRange(header: String?): VideoRangeDataSourceException =
        VideoRangeDataSourceException(
            kind = VideoRangeFailureKind.INVALID_CONTENT_RANGE,
            message = header?.let { "Range response reported an inconsistent Content-Range" }
                ?: "Range response omitted a valid Content-Range"
        )

    private fun ignoredRangeTooLarge(): VideoRangeDataSourceException =
        failure(
            kind = VideoRangeFailureKind.IGNORED_RANGE_TOO_LARGE,
            message = "Server ignored Range and returned more than the bounded fallback allows"
        )

    private fun budgetExceeded(): VideoRangeDataSourceException =
        failure(VideoRangeFailureKind.BYTE_BUDGET_EXCEEDED, "Video poster byte budget was exhausted")

    private fun closedFailure(cause: Throwable? = null): VideoRangeDataSourceException =
        VideoRangeDataSourceException(
            kind = VideoRangeFailureKind.CLOSED,
            message = "Video range source is closed",
            cause = cause
        )

    private fun failure(kind: VideoRangeFailureKind, message: String): VideoRangeDataSourceException =
        VideoRangeDataSourceException(kind = kind, message = message)

    /**
     * Exactly one outcome per reply: bytes for a 206, wholeBody for a 200, eof with empty bytes
     * for a 416.
     */
    private data class FetchedRange(
        val bytes: ByteArray,
        val totalSize: Long,
        val wholeBody: Boolean = false,
        val eof: Boolean = false
    )

}
