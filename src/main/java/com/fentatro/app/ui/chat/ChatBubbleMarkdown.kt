/*
 * Renders chat markdown in Compose and shows the typing indicator. MarkdownText parses the message
 * into blocks. With no code, table or plot blocks, it hands the whole text to a single
 * MarkwonText; otherwise it stacks each block in a spaced Column. MarkwonText builds a theme spec
 * and a render key, then takes a shared Markwon renderer from ChatMarkdownRenderers. It hosts a
 * MarkdownTextView whose update step re-renders only when the key changes, then layers PDF
 * citation links, link clickability, the first-bold accent and search highlights, in that order.
 * TypingIndicator stops its activity animation when its bubble has no visible area or animations
 * are reduced.
 */
package com.fentatro.app.ui.chat

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.widget.TextView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.LocalReduceAnimations
import io.noties.markwon.Markwon
import io.noties.markwon.core.spans.CodeBlockSpan
import io.noties.markwon.core.spans.CodeSpan
import kotlin.math.roundToInt

/**
 * Public gap, in dp, that MarkdownText puts between consecutive blocks when the message contains
 * rich blocks.
 */
const val CHAT_MARKDOWN_RICH_BLOCK_GAP_DP = 12
private const val MARKDOWN_LINE_SPACING_MULTIPLIER = 1.0f
/**
 * Extra line spacing is this fraction of the pixel text size; for example, 40px text gives 3.2px
 * extra, while the 1.0 multiplier adds no proportional spacing.
 */
private const val MARKDOWN_LINE_SPACING_TEXT_SIZE_FRACTION = 0.08f
private const val MAX_CHAT_MARKDOWN_RENDERERS = 12

/**
 * Sanitises its inputs before building the spec. A non-finite or non-positive density falls back
 * to 1, and any other density is clamped to 0.5..6. A bad text size falls back to 18px. The values
 * are passed positionally, so their order must match the ChatMarkdownThemeSpec constructor. For
 * example, at density 2.75, dp(18f) is 49.5, which rounds to 50; dp(1f) is 2.75, which rounds to
 * 3; and 40px text gives 36.8, which rounds to 37.
 */
fun assistantChatMarkdownThemeSpec(
    density: Float,
    textSizePx: Float,
    linkColorArgb: Int,
    quoteBarColorArgb: Int,
    quoteTextColorArgb: Int,
    listMarkerColorArgb: Int,
    inlineCodeTextColorArgb: Int,
    inlineCodeBackgroundColorArgb: Int,
    dividerColorArgb: Int,
): ChatMarkdownThemeSpec {
    val safeDensity = density.takeIf { it.isFinite() && it > 0f }?.coerceIn(0.5f, 6f) ?: 1f
    val safeTextSizePx = textSizePx.takeIf { it.isFinite() && it > 0f } ?: 18f
    // Never returns less than 1, so even a very low density still yields at least one pixel.
    fun dp(value: Float): Int = (value * safeDensity).roundToInt().coerceAtLeast(1)
    return ChatMarkdownThemeSpec(
        listOf(1.42f, 1.28f, 1.16f, 1.09f, 1.04f, 1.0f),
        dp(18f),
        dp(3f),
        dp(7f),
        dp(1f),
        (safeTextSizePx * 0.92f).roundToInt().coerceAtLeast(1),
        dp(1f),
        linkColorArgb,
        quoteBarColorArgb,
        quoteTextColorArgb,
        listMarkerColorArgb,
        inlineCodeTextColorArgb,
        inlineCodeBackgroundColorArgb,
        dividerColorArgb,
    )
}

/**
 * Compares the text size by its raw float bits, so any bit-level difference in the size produces a
 * different cache key and therefore a different renderer.
 */
fun chatMarkdownRendererCacheKey(
    latexTextSizePx: Float,
    themeSpec: ChatMarkdownThemeSpec?,
): ChatMarkdownRendererCacheKey = ChatMarkdownRendererCacheKey(latexTextSizePx.toRawBits(), themeSpec)

/**
 * The markdown is normalised here, so the key compares normalised text. A blank or whitespace-only
 * search query becomes null, so it compares equal to no query. Line spacing is derived from the
 * pixel size, for example 50px gives 4px extra.
 */
fun chatMarkdownRenderKey(
    markdown: String,
    textColorArgb: Int,
    textSizeSp: Float,
    latexTextSizePx: Float,
    accentFirstStrong: Boolean,
    accentColorArgb: Int,
    searchHighlightQuery: String? = null,
    searchHighlightColorArgb: Int = 0,
    pdfCitationSource: ChatPdfCitationSource? = null,
    themeSpec: ChatMarkdownThemeSpec? = null,
): ChatMarkdownRenderKey = ChatMarkdownRenderKey(
    normalizeMathMarkdown(markdown),
    textColorArgb,
    textSizeSp,
    latexTextSizePx * MARKDOWN_LINE_SPACING_TEXT_SIZE_FRACTION,
    MARKDOWN_LINE_SPACING_MULTIPLIER,
    latexTextSizePx,
    accentFirstStrong,
    accentColorArgb,
    searchHighlightQuery?.trim()?.takeIf { it.isNotEmpty() },
    searchHighlightColorArgb,
    pdfCitationSource,
    themeSpec,
)

/**
 * Re-rendering happens whenever any field of the key differs; a null previous key, as on a new or
 * reset view, always triggers a render.
 */
fun shouldRenderChatMarkdown(previous: ChatMarkdownRenderKey?, next: ChatMarkdownRenderKey): Boolean =
    previous != next

/**
 * A detached node, or one whose window bounds have zero width or height, counts as not visible.
 */
fun LayoutCoordinates.hasVisibleChatBubbleBounds(): Boolean {
    if (!isAttached) return false
    val bounds = boundsInWindow()
    return bounds.width > 0f && bounds.height > 0f
}

@Composable
fun MarkdownText(
    markdown: String,
    textColor: Color,
    textSizeSp: Float,
    accentFirstStrong: Boolean,
    searchHighlightQuery: String? = null,
    onLongClick: () -> Unit = {},
    pdfCitationSource: ChatPdfCitationSource? = null,
    onPdfCitationClick: (ChatPdfCitation) -> Unit = {},
    modifier: Modifier = Modifier,
    presentation: ChatMarkdownPresentation = ChatMarkdownPresentation.Standard,
) {
    // Parsing reruns only when the markdown string changes.
    val blocks = remember(markdown) { parseMarkdownBlocks(markdown) }
    val hasRichBlocks = blocks.any {
        it is MarkdownBlock.Code || it is MarkdownBlock.Table || it is MarkdownBlock.Plot
    }
    // This fast path renders the original markdown unsplit, not the parsed text blocks.
    if (!hasRichBlocks) {
        MarkwonText(
            markdown = markdown,
            textColor = textColor,
            textSizeSp = textSizeSp,
            accentFirstStrong = accentFirstStrong,
            searchHighlightQuery = searchHighlightQuery,
            onLongClick = onLongClick,
            pdfCitationSource = pdfCitationSource,
            onPdfCitationClick = onPdfCitationClick,
            modifier = modifier,
            presentation = presentation,
        )
        return
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(CHAT_MARKDOWN_RICH_BLOCK_GAP_DP.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the first text block may receive the first-bold accent; the flag clears after that
        // block even when no accent was applied.
        var isFirstTextBlock = true
        blocks.forEach { block ->
            when (block) {
                is MarkdownBlock.Text -> {
                    MarkwonText(
                        markdown = block.markdown,
                        textColor = textColor,
                        textSizeSp = textSizeSp,
                        accentFirstStrong = accentFirstStrong && isFirstTextBlock,
                        searchHighlightQuery = searchHighlightQuery,
                        onLongClick = onLongClick,
                        pdfCitationSource = pdfCitationSource,
                        onPdfCitationClick = onPdfCitationClick,
                        modifier = Modifier.fillMaxWidth(),
                        presentation = presentation,
                    )
                    isFirstTextBlock = false
                }
                is MarkdownBlock.Code -> CodeBlockCard(block)
                is MarkdownBlock.Table -> MarkdownTableCard(block)
                is MarkdownBlock.Plot -> MathPlotCard(block.spec)
            }
        }
    }
}

@Composable
fun TypingIndicator(
    documentTypeLabel: String? = null,
) {
    val colors = LocalErmColors.current
    val reduceAnimations = LocalReduceAnimations.current
    val presentation = chatTypingIndicatorPresentation(documentTypeLabel)
    // Starts as visible, so the indicator can animate before the first layout reports its bounds.
    var isBubbleVisible by remember { mutableStateOf(true) }
    // The foreground flag is fixed to true here, so only the reduce-animations setting and bubble
    // visibility decide whether the indicator animates.
    val shouldAnimateIndicator = shouldRunChatBubbleInfiniteAnimation(
        reduceAnimations = reduceAnimations,
        visible = isBubbleVisible,
        appForeground = true,
    )
    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .onGloballyPositioned { coordinates ->
                val isNowVisible = coordinates.hasVisibleChatBubbleBounds()
                // The state is written only on a real change, so ordinary layout passes do not
                // invalidate it.
                if (isBubbleVisible != isNowVisible) {
                    isBubbleVisible = isNowVisible
                }
            }
            .background(colors.paper, RoundedCornerShape(18.dp))
            .border(1.dp, colors.line, RoundedCornerShape(18.dp))
            .semantics { contentDescription = presentation.contentDescription }
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = presentation.text,
            color = colors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        ChatHeaderActivityIndicator(
            activity = presentation.activity,
            active = shouldAnimateIndicator,
        )
    }
}

/**
 * A non-null reading label selects the Reading activity and wording that names the attached
 * object; otherwise, the typing wording and the Thinking activity are used.
 */
fun chatTypingIndicatorPresentation(documentTypeLabel: String?): ChatTypingIndicatorPresentation {
    val readingObjectLabel = chatDocumentReadingObjectLabel(documentTypeLabel)
    return if (readingObjectLabel != null) {
        ChatTypingIndicatorPresentation(
            text = "Ермолай читает $readingObjectLabel",
            contentDescription = "Ермолай читает прикреплённый $readingObjectLabel",
            activity = ChatHeaderActivity.Reading,
        )
    } else {
        ChatTypingIndicatorPresentation(
            text = "Ермолай печатает",
            contentDescription = "Ермолай печатает ответ",
            activity = ChatHeaderActivity.Thinking,
        )
    }
}

@Composable
private fun MarkwonText(
    markdown: String,
    textColor: Color,
    textSizeSp: Float,
    accentFirstStrong: Boolean,
    searchHighlightQuery: String? = null,
    onLongClick: () -> Unit = {},
    pdfCitationSource: ChatPdfCitationSource? = null,
    onPdfCitationClick: (ChatPdfCitation) -> Unit = {},
    modifier: Modifier = Modifier,
    presentation: ChatMarkdownPresentation,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val textSizePx = density.run { textSizeSp.sp.toPx() }
    val textColorArgb = textColor.toArgb()
    val colors = LocalErmColors.current
    val accentColorArgb = colors.accentForeground.toArgb()
    val searchHighlightColorArgb = colors.accentChip.toArgb()
    // A theme spec exists only for AssistantLongForm; other presentations pass null and fall back
    // to the renderer's default look. The remember keys list every colour the spec reads.
    val markdownThemeSpec = remember(
        presentation,
        density.density,
        textSizePx,
        colors.accentForeground,
        colors.accentLine,
        colors.inkSoft,
        colors.ink,
        colors.chipSoft,
        colors.line,
    ) {
        if (presentation == ChatMarkdownPresentation.AssistantLongForm) {
            assistantChatMarkdownThemeSpec(
                density = density.density,
                textSizePx = textSizePx,
                linkColorArgb = colors.accentForeground.toArgb(),
                quoteBarColorArgb = colors.accentLine.toArgb(),
                quoteTextColorArgb = colors.inkSoft.toArgb(),
                listMarkerColorArgb = colors.accentForeground.toArgb(),
                inlineCodeTextColorArgb = colors.ink.toArgb(),
                inlineCodeBackgroundColorArgb = colors.chipSoft.toArgb(),
                dividerColorArgb = colors.line.toArgb(),
            )
        } else {
            null
        }
    }
    // Every value that affects the rendered text is part of the key, so a change to any of them
    // produces a new key and a re-render in update.
    val renderKey = remember(
        markdown,
        textColorArgb,
        textSizeSp,
        textSizePx,
        accentFirstStrong,
        accentColorArgb,
        searchHighlightQuery,
        searchHighlightColorArgb,
        pdfCitationSource,
        markdownThemeSpec,
    ) {
        chatMarkdownRenderKey(
            markdown = markdown,
            textColorArgb = textColorArgb,
            textSizeSp = textSizeSp,
            latexTextSizePx = textSizePx,
            accentFirstStrong = accentFirstStrong,
            accentColorArgb = accentColorArgb,
            searchHighlightQuery = searchHighlightQuery,
            searchHighlightColorArgb = searchHighlightColorArgb,
            pdfCitationSource = pdfCitationSource,
            themeSpec = markdownThemeSpec,
        )
    }
    val appContext = context.applicationContext
    // Renderers come from a shared cache keyed on text size and theme spec, so views with equal
    // settings can share one instance.
    val markwon: Markwon = remember(appContext, renderKey.latexTextSizePx, renderKey.themeSpec) {
        ChatMarkdownRenderers.obtain(context, renderKey.latexTextSizePx, renderKey.themeSpec)
    }

    // onReset and onRelease both clear the callbacks and lastRenderKey. A reused view therefore
    // drops stale handlers and always re-renders on its next update.
    AndroidView(
        factory = { MarkdownTextView(it) },
        modifier = modifier,
        onReset = { view ->
            view.setOnLongClickListener(null)
            view.onOpenPdfCitation = null
            view.lastRenderKey = null
            view.linksClickable = false
            view.movementMethod = null
        },
        onRelease = { view ->
            view.setOnLongClickListener(null)
            view.onOpenPdfCitation = null
            view.lastRenderKey = null
            view.linksClickable = false
            view.movementMethod = null
        },
        update = { view ->
            view.onOpenPdfCitation = onPdfCitationClick
            view.setOnLongClickListener {
                onLongClick()
                true
            }
            if (shouldRenderChatMarkdown(previous = view.lastRenderKey, next = renderKey)) {
                // The callbacks above are refreshed on every update, but styling and span work
                // runs only when the render key changed.
                view.setTextColor(renderKey.textColorArgb)
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, renderKey.latexTextSizePx)
                view.setLineSpacing(
                    renderKey.lineSpacingExtraPx,
                    renderKey.lineSpacingMultiplier,
                )
                // setMarkdown replaces the view text, so every span pass below must run after it
                // and works on its output.
                markwon.setMarkdown(view, renderKey.normalizedMarkdown)
                // Long-form messages use the theme's link colour; other presentations use the
                // accent colour.
                applyInlinePdfCitationLinks(
                    view = view,
                    sourceContext = renderKey.pdfCitationSource,
                    linkColorArgb = renderKey.themeSpec?.linkColorArgb ?: renderKey.accentColorArgb,
                )
                // Checked after citation links are added, so those links also count.
                // LinkMovementMethod is attached only when at least one ClickableSpan exists.
                val hasTappableSpans = (view.text as? Spanned)
                    ?.getSpans(0, view.text.length, ClickableSpan::class.java)
                    ?.isNotEmpty() == true
                view.linksClickable = hasTappableSpans
                view.movementMethod = hasTappableSpans.takeIf { it }?.let { LinkMovementMethod.getInstance() }
                // A transparent highlight keeps a tapped link from showing a coloured press
                // background.
                view.setHighlightColor(android.graphics.Color.TRANSPARENT)
                if (renderKey.accentFirstStrong) applyAccentToFirstStrong(view, renderKey.accentColorArgb)
                applySearchHighlights(
                    view = view,
                    query = renderKey.searchHighlightQuery,
                    highlightColorArgb = renderKey.searchHighlightColorArgb,
                )
                // Stored last, so if any earlier step throws, the key stays old and the next
                // update tries again.
                view.lastRenderKey = renderKey
            }
        },
    )
}

/**
 * Finds citations in the plain text and skips any that overlap an existing link, inline code or
 * code block. It copies the text into a SpannableStringBuilder, adds a clickable span for each
 * citation and sets the result back on the view.
 */
private fun applyInlinePdfCitationLinks(
    view: MarkdownTextView,
    sourceContext: ChatPdfCitationSource?,
    linkColorArgb: Int,
) {
    if (sourceContext == null) return
    val spanned = view.text as? Spanned ?: return
    val citations = chatInlinePdfCitations(spanned.toString(), sourceContext)
        .filterNot { citation -> hasProtectedPdfCitationSpan(spanned, citation.range) }
    // Returning early here leaves the view text untouched when there is nothing to add.
    if (citations.isEmpty()) return
    val spannable = SpannableStringBuilder(spanned)
    citations.forEach { citation ->
        spannable.setSpan(
            ChatPdfCitationClickableSpan(
                citation = citation.citation,
                linkColorArgb = linkColorArgb,
            ),
            citation.range.first,
            citation.range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
    view.text = spannable
}

/**
 * Returns true if any link, inline code or code block span intersects the citation range, so
 * citations are never layered onto existing links or code.
 */
private fun hasProtectedPdfCitationSpan(spanned: Spanned, range: IntRange): Boolean {
    val start = range.first
    val endExclusive = range.last + 1
    return spanned.getSpans(start, endExclusive, ClickableSpan::class.java).isNotEmpty() ||
        spanned.getSpans(start, endExclusive, CodeSpan::class.java).isNotEmpty() ||
        spanned.getSpans(start, endExclusive, CodeBlockSpan::class.java).isNotEmpty()
}

/**
 * Colours the first bold or bold-italic StyleSpan that getSpans returns; italic-only spans are
 * ignored, and text with no bold span is left unchanged.
 */
private fun applyAccentToFirstStrong(view: TextView, accentColorArgb: Int) {
    val spannable = view.text as? Spannable ?: return
    // Первый жирный фрагмент окрашивается акцентным цветом.
    val strong = spannable.getSpans(0, spannable.length, StyleSpan::class.java)
        .firstOrNull { it.style == Typeface.BOLD || it.style == Typeface.BOLD_ITALIC }
        ?: return
    spannable.setSpan(
        ForegroundColorSpan(accentColorArgb),
        spannable.getSpanStart(strong),
        spannable.getSpanEnd(strong),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
    )
}

/**
 * Any run of whitespace separates query terms.
 */
private val ChatSearchWhitespaceRegex = Regex("""\s+""")
/**
 * Caps the total number of matches collected before merging, which bounds the work on long texts
 * and frequent terms.
 */
private const val MAX_CHAT_SEARCH_HIGHLIGHT_RANGES = 96

/**
 * Terms are deduplicated after normalisation, so a query repeating one word in different case, or
 * with ё versus е, searches once. Matching happens on the normalised text. For example, "ёлка и
 * елка" with the query "елка" yields 0..3 and 7..10.
 */
fun chatSearchHighlightRanges(text: String, query: String?): List<IntRange> {
    if (text.isBlank()) return emptyList()
    val terms = query
        ?.trim()
        ?.split(ChatSearchWhitespaceRegex)
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?.distinctBy { it.normalizeSearchHighlightText() }
        .orEmpty()
    if (terms.isEmpty()) return emptyList()

    val normalizedText = text.normalizeSearchHighlightText()
    val normalizedTerms = terms.map { it.normalizeSearchHighlightText() }
    val searchStart = IntArray(normalizedTerms.size)
    val exhausted = BooleanArray(normalizedTerms.size)
    val ranges = mutableListOf<IntRange>()

    // Термины ищутся по очереди, по одному совпадению за проход, пока не исчерпан лимит.
    while (ranges.size < MAX_CHAT_SEARCH_HIGHLIGHT_RANGES) {
        var foundInPass = false
        normalizedTerms.forEachIndexed { index, term ->
            if (ranges.size >= MAX_CHAT_SEARCH_HIGHLIGHT_RANGES || exhausted[index]) return@forEachIndexed
            val matchIndex = normalizedText.indexOf(term, startIndex = searchStart[index])
            if (matchIndex < 0) {
                exhausted[index] = true
                return@forEachIndexed
            }
            ranges += matchIndex until matchIndex + term.length
            // The search resumes after the match, so matches of one term never overlap; for
            // example, "aa" in "aaaa" gives 0..1 and 2..3.
            searchStart[index] = matchIndex + term.length
            foundInPass = true
        }
        // The loop ends once a full pass finds nothing new, meaning every term is exhausted.
        if (!foundInPass) break
    }

    // After sorting by start, a range is kept only if it begins after the last kept range ends;
    // overlapping ranges are dropped, not joined. For example, "ab" and "bc" in "abc" keep only
    // 0..1.
    return ranges
        .sortedBy { it.first }
        .fold(mutableListOf<IntRange>()) { merged, range ->
            val last = merged.lastOrNull()
            if (last == null || last.last < range.first) {
                merged += range
            }
            merged
        }
}

/**
 * Replacing ё with е swaps one character for one, so case-insensitive matching treats the two
 * letters alike without shifting indices.
 */
private fun String.normalizeSearchHighlightText(): String =
    lowercase().replace('ё', 'е')

/**
 * Adds a background span for each match on the view's current text; inclusive ranges become
 * exclusive span ends, as with the citation spans.
 */
private fun applySearchHighlights(
    view: TextView,
    query: String?,
    highlightColorArgb: Int,
) {
    val spannable = view.text as? Spannable ?: return
    chatSearchHighlightRanges(spannable.toString(), query).forEach { range ->
        spannable.setSpan(
            BackgroundColorSpan(highlightColorArgb),
            range.first,
            range.last + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}

/**
 * The animation runs only when animations are not reduced, the bubble is visible and the app is in
 * the foreground.
 */
fun shouldRunChatBubbleInfiniteAnimation(
    reduceAnimations: Boolean,
    visible: Boolean,
    appForeground: Boolean,
): Boolean = !reduceAnimations && visible && appForeground
