/*
 * Shows a news story in a nearly full-height modal bottom sheet. Header fields come from the
 * loaded article where it has non-blank values and from the feed story otherwise. The sheet stacks
 * a top bar, a scrolling list (cover, source link, headline, then a loading, error, body or empty
 * block) and a pinned discuss button. The article body is a native selectable TextView whose
 * text-selection menu gets an extra item. That item sends the trimmed, length-capped selection to
 * onDiscuss, while the bottom button calls onDiscuss(null). sourceDomain turns the source URL into
 * a short host label for the top bar and the source link.
 */
package com.fentatro.app.ui.fentatro

import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.text.Layout
import android.util.TypedValue
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Launch
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Newspaper
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import coil.compose.AsyncImage
import coil.size.Scale
import com.fentatro.app.data.news.NewsArticle
import com.fentatro.app.data.news.NewsFeedStory
import com.fentatro.app.ui.chat.rememberChatCardImageRequest
import com.fentatro.app.ui.chat.newsPublishedDateLabel
import androidx.compose.material3.OutlinedButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.floatingPanel
import com.fentatro.app.ui.theme.newspaperSerif
import java.net.URI
import kotlin.math.max
import kotlin.math.min

/**
 * Item id shared by the menu entry added in onCreateActionMode and the check in
 * onActionItemClicked; clicks on items with any other id are left to the system.
 */
private const val DISCUSS_SELECTION_MENU_ID = 4543053

// Upper bound for the selected text handed to the discuss action.
private const val MAX_SELECTED_ARTICLE_CHARS = 3_500

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NewsArticleReaderSheet(
    story: NewsFeedStory,
    article: NewsArticle?,
    loading: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onDiscuss: (String?) -> Unit,
    onOpenSource: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // Skipping the partially expanded state makes the sheet open straight to full height instead
    // of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The story URL is used when the article is null or its URL is blank; the same value feeds
    // both the source link and the domain fallback below.
    val sourceUrl = article?.url?.takeIf { it.isNotBlank() } ?: story.url
    val source = article?.source?.takeIf { it.isNotBlank() }
        ?: story.source.ifBlank { sourceDomain(sourceUrl) }
    val title = article?.title?.takeIf { it.isNotBlank() } ?: story.title
    // Can end up null, in which case the headline meta line simply omits the date.
    val publishedAt = article?.publishedAt?.takeIf { it.isNotBlank() }
        ?: story.publishedAt?.takeIf { it.isNotBlank() }
    // Only the article supplies a byline; without one the meta line has no author part.
    val byline = article?.byline?.takeIf { it.isNotBlank() }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 30.dp, topEnd = 30.dp),
        containerColor = colors.bg,
        contentColor = colors.ink,
        scrimColor = Color.Black.copy(alpha = 0.72f),
        dragHandle = {
            Box(
                Modifier
                    .padding(top = 10.dp, bottom = 5.dp)
                    .size(width = 42.dp, height = 4.dp)
                    .background(colors.inkMute.copy(alpha = 0.48f), CircleShape),
            )
        },
    ) {
        // Height is capped at 95% so the sheet does not cover the whole screen; navigation bar
        // padding keeps the pinned button above the system bar.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.95f)
                .navigationBarsPadding(),
        ) {
            ArticleReaderTopBar(source = source, loading = loading, onClose = onDismiss)
            HorizontalDivider(color = colors.line.copy(alpha = 0.66f))
            // weight(1f) gives the list all space left after the top bar and actions, so the
            // discuss button stays pinned below the scrolling content.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                item(key = "cover") { NewsArticleCover(story) }
                item(key = "source") { SourceLink(sourceUrl, source, onOpenSource) }
                item(key = "headline") {
                    ArticleHeadline(
                        title = title,
                        subtitle = story.summary,
                        source = source,
                        publishedAt = publishedAt,
                        byline = byline,
                    )
                }
                when {
                    // Branches are tested in order: while loading, an error or an already loaded
                    // article is hidden; an error hides the article; a non-null article with no
                    // paragraphs, or a null article with no error, falls to the empty branch,
                    // which reuses the error card with a fixed message and the same retry.
                    loading -> item(key = "loading") { ArticleLoadingSkeleton() }
                    error != null -> item(key = "error") { ArticleErrorState(error, onRetry) }
                    article != null && article.paragraphs.isNotEmpty() -> item(key = "body") {
                        SelectableArticleBody(
                            paragraphs = article.paragraphs,
                            onDiscuss = onDiscuss,
                        )
                    }
                    else -> item(key = "empty") {
                        ArticleErrorState(
                            message = "Текст этой публикации пока не удалось открыть внутри Ермолая.",
                            onRetry = onRetry,
                        )
                    }
                }
            }
            // Enabled as soon as loading ends with a non-null article, even if that article has no
            // paragraphs; the tap passes null instead of a selected passage.
            ArticleReaderActions(
                discussEnabled = !loading && article != null,
                onDiscussArticle = { onDiscuss(null) },
            )
        }
    }
}

/**
 * A blank source falls back to a generic heading, and the second line switches wording on the
 * loading flag.
 */
@Composable
private fun ArticleReaderTopBar(
    source: String,
    loading: Boolean,
    onClose: () -> Unit,
) {
    val colors = LocalErmColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 7.dp, end = 10.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(42.dp)
                .background(colors.accent.copy(alpha = 0.14f), RoundedCornerShape(13.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // Decorative icon, so it gets no content description.
            Icon(Icons.Outlined.Newspaper, null, Modifier.size(23.dp), tint = colors.accentForeground)
        }
        Column(Modifier.weight(1f)) {
            Text(
                source.ifBlank { "Новости" },
                color = colors.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                if (loading) "Открываю полный текст…" else "Чтение в Ермолае",
                color = colors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, "Закрыть статью", tint = colors.inkSoft)
        }
    }
}

/**
 * Emits nothing when the story has no non-blank image URL, leaving the cover list item empty.
 */
@Composable
private fun NewsArticleCover(story: NewsFeedStory) {
    val imageUrl = story.imageUrl?.takeIf { it.isNotBlank() } ?: return
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    // The requested size is 720×405 dp, the same 16:9 ratio as the box, and the URL doubles as the
    // cache key.
    val request = rememberChatCardImageRequest(
        source = imageUrl,
        maxWidthDp = 720f,
        maxHeightDp = 405f,
        scale = Scale.FILL,
        cacheKey = imageUrl,
    )
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(shape)
            .background(colors.chip),
        contentAlignment = Alignment.Center,
    ) {
        // Placeholder icon beneath the image while it loads.
        Icon(Icons.AutoMirrored.Outlined.Article, null, Modifier.size(36.dp), tint = colors.inkMute)
        // Declared after the placeholder icon so it is drawn over it; Crop fills the 16:9 box edge
        // to edge.
        AsyncImage(
            model = request,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * The whole row is one click target that hands the unmodified source URL to onOpenSource.
 */
@Composable
private fun SourceLink(
    sourceUrl: String,
    source: String,
    onOpenSource: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // Shown in preference to the source name; if the URL yields no host, the label and the
    // accessibility description fall back to the source name.
    val domain = sourceDomain(sourceUrl)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(
                onClickLabel = "Открыть первоисточник",
                onClick = { onOpenSource(sourceUrl) },
            )
            .padding(horizontal = 4.dp, vertical = 7.dp)
            .semantics { contentDescription = "Первоисточник: ${domain.ifBlank { source }}" },
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.AutoMirrored.Outlined.Launch, null, Modifier.size(16.dp), tint = colors.accentForeground)
        Text(
            "Первоисточник · ${domain.ifBlank { source }}",
            color = colors.accentForeground,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Meta parts that are absent are dropped before joining, so a source plus a date with no byline
 * gives "source · date label". If nothing is present the meta text is skipped entirely.
 */
@Composable
private fun ArticleHeadline(
    title: String,
    subtitle: String?,
    source: String,
    publishedAt: String?,
    byline: String?,
) {
    val colors = LocalErmColors.current
    // The byline is not blank-checked here; the caller already filters blank bylines out.
    val meta = listOfNotNull(
        source.takeIf { it.isNotBlank() },
        byline?.let { "Автор: $it" },
        publishedAt?.let { newsPublishedDateLabel(it) },
    ).joinToString(" · ")
    Column(verticalArrangement = Arrangement.spacedBy(11.dp)) {
        Text(
            title,
            color = colors.ink,
            fontSize = 31.sp,
            fontFamily = newspaperSerif,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
            modifier = Modifier.semantics { heading() },
        )
        // The subtitle is the story summary and is omitted when null or blank.
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                color = colors.inkSoft,
                fontSize = 18.sp,
                fontFamily = newspaperSerif,
                fontStyle = FontStyle.Italic,
                lineHeight = 25.sp,
            )
        }
        // The divider is always drawn, even when no meta line follows it.
        HorizontalDivider(color = colors.lineHi.copy(alpha = 0.78f))
        if (meta.isNotBlank()) {
            Text(
                meta,
                color = colors.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 17.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun ArticleLoadingSkeleton() {
    val colors = LocalErmColors.current
    // Relative bar widths, remembered so the skeleton keeps the same shape across recompositions.
    val widths = remember { listOf(1f, 0.93f, 0.98f, 0.84f, 0.96f, 0.71f) }
    Column(Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Загружаю текст из первоисточника", color = colors.inkSoft, fontSize = 15.sp)
        widths.forEachIndexed { index, width ->
            Box(
                Modifier
                    .fillMaxWidth(width)
                    .height(if (index == 0) 17.dp else 13.dp)
                    .background(colors.inkMute.copy(alpha = 0.13f), RoundedCornerShape(7.dp)),
            )
            // The extra gap after the third bar splits the six bars into two three-line blocks,
            // like paragraphs.
            if (index == 2) Spacer(Modifier.height(6.dp))
        }
    }
}

/**
 * Serves both a real load error and the empty-body case; retry only calls back and holds no state.
 */
@Composable
private fun ArticleErrorState(
    message: String,
    onRetry: () -> Unit,
) {
    val colors = LocalErmColors.current
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = colors.card.copy(alpha = 0.86f),
        border = BorderStroke(1.dp, colors.line),
    ) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Text(
                "Полный текст недоступен",
                color = colors.ink,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 25.sp,
            )
            Text(message, color = colors.inkSoft, fontSize = 14.sp, lineHeight = 20.sp)
            OutlinedButton(
                onClick = onRetry,
                border = BorderStroke(1.dp, colors.lineHi),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.ink),
            ) { Text("Повторить") }
        }
    }
}

@Composable
private fun SelectableArticleBody(
    paragraphs: List<String>,
    onDiscuss: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // Paragraphs are trimmed, blank ones dropped and the rest joined by a blank line, so ["  A ",
    // "", "B"] becomes "A\n\nB". Recomputed only when the paragraph list changes.
    val body = remember(paragraphs) {
        paragraphs.asSequence().map { it.trim() }.filter { it.isNotBlank() }.joinToString("\n\n")
    }
    // The action-mode callback is built inside the view's update lambda; reading through this
    // state lets it call the latest onDiscuss.
    val currentOnDiscuss by rememberUpdatedState(onDiscuss)
    // factory runs once per view and sets the fixed styling; update runs on recomposition. It
    // reassigns the text only when it differs, so an unchanged body is not reset, and with it the
    // reader's current selection. Colors and the selection callback are reapplied on each update.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { context ->
            // A native TextView exposes the exact selected range for the discuss action.
            TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                )
                setPadding(0, 0, 0, 0)
                includeFontPadding = false
                setTextIsSelectable(true)
                // Selectable text can take focus; this keeps the soft keyboard from appearing when
                // it does.
                setShowSoftInputOnFocus(false)
                typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                // The extra 7 dp between lines is converted to pixels through the display density;
                // the multiplier stays at 1.
                setLineSpacing(resources.displayMetrics.density * 7f, 1f)
                letterSpacing = 0.01f
                // High-quality line breaking, normal hyphenation and inter-word justification
                // together give the even, book-like text block.
                breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
                hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NORMAL
                justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
            }
        },
        update = { textView ->
            if (textView.text.toString() != body) textView.text = body
            textView.setTextColor(colors.ink.toArgb())
            textView.highlightColor = colors.accent.copy(alpha = 0.28f).toArgb()
            textView.customSelectionActionModeCallback =
                articleSelectionActionModeCallback(textView) { selected ->
                    currentOnDiscuss(selected)
                }
        },
    )
}

@Composable
private fun ArticleReaderActions(
    discussEnabled: Boolean,
    onDiscussArticle: () -> Unit,
) {
    val colors = LocalErmColors.current
    // The same shape is used by both the floating panel and the clip, so the clip matches the
    // panel outline.
    val shape = remember { RoundedCornerShape(27.dp) }
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp)
            .floatingPanel(colors.paper, colors.line, shape, 12.dp)
            .clip(shape)
            .padding(6.dp),
    ) {
        // Disabled colors fall back to the chip and muted ink, so the button stays visible while
        // inactive.
        Button(
            onClick = onDiscussArticle,
            enabled = discussEnabled,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(21.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = colors.onPrimary,
                disabledContainerColor = colors.chip,
                disabledContentColor = colors.inkMute,
            ),
        ) { Text("Обсудить") }
    }
}

private fun sourceDomain(url: String): String = try {
    URI(url).host.orEmpty().removePrefix("www.")
} catch (_: Throwable) {
    ""
}

/**
 * Only appends one item to the system selection menu, so the existing text actions stay available.
 */
private fun articleSelectionActionModeCallback(
    textView: TextView,
    onDiscuss: (String) -> Unit,
): ActionMode.Callback = object : ActionMode.Callback {
    // Returning true lets the selection action mode start with the added item.
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
        menu?.add(Menu.NONE, DISCUSS_SELECTION_MENU_ID, Menu.NONE, "Обсудить с Ермолаем")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }
    // false tells the framework the menu did not change, so nothing is re-laid out.
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
        // Items with any other id return false so the system handles them, for example copy.
        if (item?.itemId != DISCUSS_SELECTION_MENU_ID) return false
        // The selection is read before finish() closes the menu. If it yields nothing, onDiscuss
        // is skipped but the menu still closes.
        selectedText(textView)?.let(onDiscuss)
        mode?.finish()
        return true
    }
    override fun onDestroyActionMode(mode: ActionMode?) = Unit
}

/**
 * Returns null for blank text, an empty selection or a whitespace-only selection.
 */
private fun selectedText(textView: TextView): String? {
    val text = textView.text?.toString().orEmpty()
    if (text.isBlank()) return null
    // Selection offsets can be -1 when nothing is selected, so both are clamped into the text
    // before use.
    val rawStart = textView.selectionStart.coerceIn(0, text.length)
    val rawEnd = textView.selectionEnd.coerceIn(0, text.length)
    // A selection dragged backwards has start after end; with offsets 7 and 3 this yields
    // substring(3, 7).
    val start = min(rawStart, rawEnd)
    val end = max(rawStart, rawEnd)
    if (start == end) return null
    // Trimming happens before the cap, so up to 3,500 characters of trimmed text are kept and the
    // cut may fall mid-word.
    return text.substring(start, end)
        .trim()
        .take(MAX_SELECTED_ARTICLE_CHARS)
        .takeIf { it.isNotBlank() }
}
