/*
 * Shows a full-screen dialog that renders one page of a cited PDF at a time as a bitmap.
 * chatPdfViewerRequest turns a citation into a request. The dialog's LaunchedEffect loads the
 * document file and calls renderChatPdfPage off the main thread whenever the document, requested
 * page, target width or retry counter changes, and publishes Loading, Ready or Error state. The
 * page buttons only change requestedPage, which reruns that effect. Each Ready bitmap is recycled
 * when it leaves composition.
 */
package com.fentatro.app.ui.chat

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.fentatro.app.ui.theme.LocalErmColors
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Upper bound on bitmap height in pixels. With ARGB_8888 at the widest target of 1800 px, a
 * 4800-row page takes 1800 × 4800 × 4 = 34,560,000 bytes.
 */
private const val MAX_RENDERED_PDF_PAGE_HEIGHT_PX = 4_800

/**
 * Returns null when the citation has no source. Page numbers below 1 are raised to 1, so 0 becomes
 * 1. The upper bound is left to renderChatPdfPage, which knows the page count.
 */
internal fun chatPdfViewerRequest(citation: ChatPdfCitation): ChatPdfViewerRequest? {
    val source = citation.source ?: return null
    return ChatPdfViewerRequest(
        fileId = source.fileId,
        filename = source.filename,
        initialPage = citation.page.coerceAtLeast(1),
        sourceUrl = source.sourceUrl,
    )
}

@Composable
internal fun ChatPdfViewerDialog(
    request: ChatPdfViewerRequest,
    onDismiss: () -> Unit,
) {
    val palette = LocalErmColors.current
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // Screen width minus 24 dp, in pixels, clamped to 480..1800. For example, a 400 dp screen at
    // density 2.75 gives 376 × 2.75 = 1034 px.
    val targetWidthPx = with(density) {
        (configuration.screenWidthDp.dp - 24.dp).roundToPx()
    }.coerceIn(480, 1_800)
    val currentRequest = request
    // Keyed on document identity and initial page, so a new request starts at its own initial
    // page, while navigation inside one request just mutates this value.
    var requestedPage by remember(currentRequest.documentIdentity, currentRequest.initialPage) {
        mutableIntStateOf(currentRequest.initialPage.coerceAtLeast(1))
    }
    // Only used as an effect key: bumping it restarts the load with otherwise unchanged inputs.
    var retryNonce by remember(currentRequest.documentIdentity) { mutableIntStateOf(0) }
    // Reset to Loading whenever a different document is shown, so another document's page is never
    // displayed.
    var state by remember(currentRequest.documentIdentity) { mutableStateOf<ChatPdfViewerState>(ChatPdfViewerState.Loading) }

    // Any key change cancels the running load and starts a new one. Writing a clamped page back
    // into requestedPage below is itself a key change, so it triggers one more render that then
    // matches.
    LaunchedEffect(currentRequest.documentIdentity, requestedPage, targetWidthPx, retryNonce) {
        // Switching to Loading first removes the previous Ready branch from composition, which
        // recycles its bitmap before the next one arrives.
        state = ChatPdfViewerState.Loading
        state = try {
            // File loading and PdfRenderer work are blocking, so they run on the IO dispatcher
            // rather than the main thread.
            val page = withContext(Dispatchers.IO) {
                renderChatPdfPage(
                    loadChatDocumentFile(context.applicationContext, currentRequest.fileId, currentRequest.sourceUrl, currentRequest.filename),
                    requestedPage,
                    targetWidthPx,
                )
            }
            // The renderer clamps the page number; keep the requested page in sync with it.
            if (page.page != requestedPage) requestedPage = page.page
            // Uses the page number the renderer actually drew, not the requested one.
            ChatPdfViewerState.Ready(page.bitmap, page.page, page.pageCount)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            ChatPdfViewerState.Error("Не удалось открыть PDF. Проверь подключение и попробуй ещё раз.")
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        // Null while loading or after an error. This shows the generic "PDF" summary and disables
        // both page buttons.
        val readyState = state as? ChatPdfViewerState.Ready
        val pageSummary = readyState
            ?.let { "Страница ${it.page} из ${it.pageCount}" }
            ?: "PDF"
        // The dialog draws edge to edge because decorFitsSystemWindows is false, so safeDrawing
        // insets keep the content clear of system bars and cutouts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(palette.bg)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .semantics { paneTitle = "Просмотр PDF ${currentRequest.filename}" },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.paper)
                    .padding(horizontal = 6.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Outlined.Close, contentDescription = "Закрыть PDF", tint = palette.ink)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = currentRequest.filename,
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(text = pageSummary, color = palette.inkMute, fontSize = 11.sp)
                }
                // Opening in another app runs in the dialog's composition-bound coroutine scope,
                // so it is cancelled if the dialog leaves composition.
                IconButton(
                    onClick = {
                        coroutineScope.launch { context.openChatPdfDocument(currentRequest) }
                    },
                ) {
                    Icon(
                        Icons.Outlined.OpenInNew,
                        contentDescription = "Открыть PDF в другом приложении",
                        tint = palette.inkSoft,
                    )
                }
            }

            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                when (val current = state) {
                    ChatPdfViewerState.Loading -> Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        CircularProgressIndicator(color = palette.accentForeground)
                        Text(
                            text = "Загружаю страницу…",
                            color = palette.inkSoft,
                            fontSize = 13.sp,
                        )
                    }
                    is ChatPdfViewerState.Error -> Column(
                        modifier = Modifier.padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        Text(
                            text = current.message,
                            color = palette.ink,
                            fontSize = 15.sp,
                        )
                        // Increments the nonce that keys the load effect, which reruns the same
                        // document and page.
                        TextButton(
                            onClick = { retryNonce += 1 },
                            modifier = Modifier
                                .border(1.dp, palette.accentLine, RoundedCornerShape(100.dp))
                                .background(palette.accentChip, RoundedCornerShape(100.dp)),
                        ) {
                            Text(
                                text = "Повторить",
                                color = palette.accentForeground,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    is ChatPdfViewerState.Ready -> {
                        // Keyed on the bitmap, so the old bitmap is recycled when a new page
                        // replaces it or when the dialog closes.
                        DisposableEffect(current.bitmap) {
                            onDispose { current.bitmap.recycle() }
                        }
                        // FillWidth plus vertical scrolling lets pages taller than the screen be
                        // scrolled rather than shrunk.
                        Image(
                            bitmap = current.bitmap.asImageBitmap(),
                            contentDescription = "Страница ${current.page} из ${current.pageCount}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp),
                            contentScale = ContentScale.FillWidth,
                        )
                    }
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.paper)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Enabled only past page 1. The click computes from the page currently shown, so
                // on page 3 it requests page 2.
                PdfPageButton(
                    enabled = readyState != null && readyState.page > 1,
                    contentDescription = "Предыдущая страница",
                    icon = { Icons.AutoMirrored.Outlined.ArrowBack },
                    onClick = { readyState?.let { requestedPage = it.page - 1 } },
                )
                Text(
                    text = readyState?.let { "${it.page} / ${it.pageCount}" } ?: "—",
                    color = palette.ink,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Enabled only before the last page. On page 8 of 8 it is disabled, and the
                // renderer would clamp any overshoot anyway.
                PdfPageButton(
                    enabled = readyState != null && readyState.page < readyState.pageCount,
                    contentDescription = "Следующая страница",
                    icon = { Icons.AutoMirrored.Outlined.ArrowForward },
                    onClick = { readyState?.let { requestedPage = it.page + 1 } },
                )
            }
        }
    }
}

/**
 * Circular icon button whose tint dims when disabled. The icon is supplied lazily through a
 * lambda.
 */
@Composable
private fun PdfPageButton(
    enabled: Boolean,
    contentDescription: String,
    icon: () -> ImageVector,
    onClick: () -> Unit,
) {
    val palette = LocalErmColors.current
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(46.dp)
            .background(palette.card, CircleShape),
    ) {
        Icon(
            icon(),
            contentDescription = contentDescription,
            tint = if (enabled) palette.ink else palette.inkDim,
        )
    }
}

/**
 * Opens the file read-only, clamps the 1-based requested page into the document's range, and draws
 * it into a new bitmap. `use` closes the page, renderer and descriptor in reverse order, even when
 * an exception is thrown. The caller owns the returned bitmap.
 */
internal fun renderChatPdfPage(
    file: File,
    requestedPage: Int,
    targetWidthPx: Int,
): RenderedChatPdfPage {
    // Fails fast on a missing or zero-length file before PdfRenderer sees it. The caller turns
    // this into its error state.
    if (!file.isFile || file.length() <= 0L) throw IOException("PDF is unavailable")
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            val pageCount = renderer.pageCount
            if (pageCount <= 0) throw IOException("PDF has no pages")
            // Callers use 1-based pages and PdfRenderer uses 0-based ones. For example, a request
            // for page 12 of an 8-page document becomes 8, and openPage receives 7.
            val pageNumber = requestedPage.coerceIn(1, pageCount)
            renderer.openPage(pageNumber - 1).use { page ->
                val width = targetWidthPx.coerceAtLeast(320)
                // Height keeps the page's aspect ratio. An A4 page of 595 × 842 points at width
                // 1034 gives 842 / 595 × 1034 ≈ 1463 px, then it is clamped to 320..4800.
                val height = ((page.height.toDouble() / page.width.toDouble()) * width)
                    .toInt()
                    .coerceIn(320, MAX_RENDERED_PDF_PAGE_HEIGHT_PX)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Pre-filled white so areas the PDF leaves unpainted show as paper rather than
                // transparent pixels over the dialog background.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                // A null clip and null transform let the renderer scale the whole page to fill the
                // bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Returns the clamped page number and the page count, so the dialog can sync its
                // requested page and enable the navigation buttons.
                RenderedChatPdfPage(bitmap, pageNumber, pageCount)
            }
        }
    }
}
