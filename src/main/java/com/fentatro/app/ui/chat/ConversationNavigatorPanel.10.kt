/*
 * Renders the search section of the conversation navigator inside a column that scrolls once its
 * content passes maxHeight. The trimmed query and the results list pick one of three states: a
 * hint when nothing has been typed, an empty-state card when nothing matched, or a count label
 * followed by clickable result rows. At most MAX_ROWS results are shown. Clicking a row reports
 * that result's messageId through onResultClick.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.EmptyStateCard
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun NavigatorSearchBody(
    query: String,
    results: List<ConversationNavigatorSearchResult>,
    maxHeight: Dp,
    onResultClick: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // A query of only spaces trims to empty, so it shows the hint rather than the nothing-found
    // card.
    val normalizedQuery = query.trim()
    // With 35 results, 20 rows are drawn and the count label is built from 20, not 35.
    val visibleResults = results.take(MAX_ROWS)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
            .padding(
                start = 18.dp,
                top = 12.dp,
                end = 18.dp,
                bottom = 14.dp,
            ),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The order of the branches matters: the empty query is checked first, so the
        // nothing-found card only appears after something has been typed.
        when {
            normalizedQuery.isEmpty() -> {
                NavigatorSearchHint("Введите слово или фразу из диалога")
            }

            visibleResults.isEmpty() -> {
                EmptyStateCard(
                    title = "Ничего не найдено",
                    subtitle = "Попробуйте изменить запрос",
                    vector = Icons.Outlined.Search,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .clearAndSetSemantics {
                            // clearAndSetSemantics replaces the card's inner texts with this
                            // single description for accessibility services. The polite live
                            // region lets screen readers announce it when it appears, without
                            // interrupting speech already in progress.
                            contentDescription = "Поиск завершён. Ничего не найдено"
                            liveRegion = LiveRegionMode.Polite
                        },
                )
            }

            else -> {
                Text(
                    text = navigatorResultCountLabel(visibleResults.size),
                    modifier = Modifier
                        .padding(bottom = 5.dp)
                        .clearAndSetSemantics {
                            // This gives the count label the same live-region treatment, so the
                            // new count is spoken as the results change.
                            contentDescription = navigatorResultCountLabel(visibleResults.size)
                            liveRegion = LiveRegionMode.Polite
                        },
                    color = colors.inkMute,
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                )
                // Each row gets its position and the visible total, and its open action passes
                // that result's messageId upward.
                visibleResults.forEachIndexed { index, result ->
                    NavigatorSearchResultRow(
                        result = result,
                        index = index,
                        total = visibleResults.size,
                        onOpen = { onResultClick(result.messageId) },
                    )
                    // Dividers go only between rows, so the last row has none below it.
                    if (index < visibleResults.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 8.dp),
                            color = colors.line.copy(alpha = 0.4f),
                            thickness = 1.dp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shared muted text used for the prompt shown before any query is entered.
 */
@Composable
internal fun NavigatorSearchHint(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        color = LocalErmColors.current.inkMute,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

// Upper bound on search results shown in the panel.
private const val MAX_ROWS = 20
