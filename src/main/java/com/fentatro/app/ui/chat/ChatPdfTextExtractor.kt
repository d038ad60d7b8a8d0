/*
 * Pulls text out of PDF bytes with PDFBox, page by page, and caps the input size, the page count
 * and the total characters. Every rejection or failure comes back as null, never as an error.
 * extractChatPdfTextWithPages does the parsing. extractChatPdfText keeps only its text.
 * extractChatPdfTextWithinDeadline runs that on the single queueless worker and waits up to a
 * timeout. It then cancels the task in every case.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.util.Log
import com.fentatro.app.data.chat.normalizedChatDocumentText
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.ByteArrayInputStream
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal fun extractChatPdfTextWithPages(
    context: Context,
    bytes: ByteArray,
): ExtractedChatPdfText? = try {
    // Empty input, or input larger than 10,485,760 bytes, is turned away before PDFBox is touched.
    if (bytes.isEmpty() || bytes.size > MAX_LOCAL_PDF_EXTRACTION_BYTES) {
        null
    } else {
    // PDFBox's Android resource loader must be initialised before loading, and it is given the
    // application context.
    PDFBoxResourceLoader.init(context.applicationContext)
    // The document is loaded with temp-file-only memory. The stream and the document are both
    // closed by use, even when parsing throws.
    ByteArrayInputStream(bytes).buffered().use { input ->
        PDDocument.load(input, MemoryUsageSetting.setupTempFileOnly()).use { document ->
            if (!document.currentAccessPermission.canExtractContent()) {
                // A document whose permissions forbid content extraction yields null rather than
                // partial text.
                null
            } else {
                val pageCount = document.numberOfPages
                if (pageCount <= 0) {
                    null
                } else {
                    // The header keeps the real page count even when fewer pages are read.
                    val builder = StringBuilder("[PDF всего страниц: $pageCount]")
                    var extractedPages = 0
                    // At most 32 pages are read, so a 50-page PDF stops after page 32.
                    val maxPages = minOf(pageCount, MAX_CHAT_PDF_TEXT_PAGES)
                    for (pageNumber in 1..maxPages) {
                        // A new stripper bounded to one page gives each page its own text, sorted
                        // by on-page position.
                        val stripper = PDFTextStripper().apply {
                            sortByPosition = true
                            startPage = pageNumber
                            endPage = pageNumber
                        }
                        // Each page's text gets a 6,000-character limit. A null result skips the
                        // page without a header and without counting it.
                        val pageText = normalizedChatDocumentText(
                            raw = stripper.getText(document),
                            maxChars = MAX_RAW_CHAT_PDF_PAGE_TEXT_CHARS,
                        )
                        if (pageText != null) {
                            builder.appendLine()
                            builder.appendLine()
                            builder.appendLine("[Страница PDF $pageNumber]")
                            builder.append(pageText)
                            // Only pages that yielded text are counted. The 18,000-character check
                            // runs after appending, so the last page can push the text past it.
                            extractedPages++
                            if (builder.length >= MAX_RAW_CHAT_PDF_TEXT_CHARS) break
                        }
                    }
                    // The whole text is normalised once more with the default limit. A null here
                    // makes the whole extraction null.
                    normalizedChatDocumentText(builder.toString())?.let { text ->
                        ExtractedChatPdfText(
                            text = text,
                            totalPageCount = pageCount,
                            indexedPageCount = extractedPages,
                        )
                    }
                }
            }
        }
    }
    }
} catch (_: Exception) {
    // Any exception, including a malformed PDF, is logged without details and becomes null.
    Log.w(CHAT_PDF_TEXT_TAG, "Unable to extract text from attached PDF")
    null
} catch (_: StackOverflowError) {
    // A StackOverflowError is an Error, not an Exception, so it needs its own catch.
    Log.w(CHAT_PDF_TEXT_TAG, "PDF text extraction exceeded safe parser depth")
    null
}

/**
 * Same extraction, with the page counts dropped.
 */
internal fun extractChatPdfText(
    context: Context,
    bytes: ByteArray,
): String? = extractChatPdfTextWithPages(context, bytes)?.text

internal suspend fun extractChatPdfTextWithinDeadline(
    context: Context,
    bytes: ByteArray,
    timeoutMillis: Long = CHAT_PDF_TEXT_EXTRACTION_TIMEOUT_MILLIS,
): String? {
    // With one thread and a SynchronousQueue, submitting while an extraction runs throws instead
    // of waiting.
    val future = try {
        chatPdfExtractionExecutor.submit(Callable { extractChatPdfText(context, bytes) })
    } catch (_: RejectedExecutionException) {
        Log.w(CHAT_PDF_TEXT_TAG, "PDF text extractor is busy; continuing with the uploaded file")
        return null
    }
    return try {
        // The blocking get runs interruptibly on the IO dispatcher, so cancelling the coroutine
        // interrupts the wait.
        runInterruptible(Dispatchers.IO) {
            // Zero or negative timeouts become 1 ms.
            future.get(timeoutMillis.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown instead of being turned into null.
        throw cancellation
    } catch (_: TimeoutException) {
        Log.w(CHAT_PDF_TEXT_TAG, "PDF text extraction timed out; continuing with the uploaded file")
        null
    } catch (_: ExecutionException) {
        // This wraps anything the task threw that the extractor itself did not catch.
        Log.w(CHAT_PDF_TEXT_TAG, "PDF text extraction failed; continuing with the uploaded file")
        null
    } catch (_: InterruptedException) {
        // The interrupt flag is restored for the caller's thread.
        Thread.currentThread().interrupt()
        null
    } finally {
        // Cancelling with interruption after a timeout, failure or cancellation tries to free the
        // only worker; a finished future is unaffected.
        future.cancel(true)
    }
}

private const val CHAT_PDF_TEXT_TAG = "ChatPdfText"
private const val MAX_LOCAL_PDF_EXTRACTION_BYTES = 10_485_760
private const val MAX_CHAT_PDF_TEXT_PAGES = 32
private const val MAX_RAW_CHAT_PDF_PAGE_TEXT_CHARS = 6_000
private const val MAX_RAW_CHAT_PDF_TEXT_CHARS = 18_000
/**
 * Default wait of five seconds for extractChatPdfTextWithinDeadline.
 */
internal const val CHAT_PDF_TEXT_EXTRACTION_TIMEOUT_MILLIS = 5_000L

// Single worker without a queue: a second extraction while one is running is rejected.
private val chatPdfExtractionExecutor = ThreadPoolExecutor(
    1,
    1,
    30L,
    TimeUnit.SECONDS,
    SynchronousQueue(),
    ThreadFactory { runnable ->
        Thread(runnable, "fentatro-pdf-text").apply {
            // A daemon thread does not keep the process alive, and minimum priority yields to
            // other work.
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    },
    ThreadPoolExecutor.AbortPolicy(),
).apply { allowCoreThreadTimeOut(true) }
