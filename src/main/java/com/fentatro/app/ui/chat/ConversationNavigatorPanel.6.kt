/*
 * Builds the scrollable body of a conversation map from a snapshot. It picks up to three
 * highlights first, then keeps a summary only if it doesn't repeat any highlight, then takes up to
 * four topics that skip highlighted messages and don't overlap the summary. Tapping a topic or
 * highlight row passes its message id to onMessageSelected. An empty state replaces the sections
 * when nothing survives this filtering, and a context switch is appended whenever a callback is
 * given.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// This file shows part of the navigator panel's file: the body of the map,
// which lays out the summary, the topics and the highlights of a conversation.
// Members used here but declared in other parts of the file:
//   private fun NavigatorSectionTitle(s: String)
//   private fun NavigatorHighlightRow(highlight: ConversationNavigatorHighlight, index: Int, count: Int, onClick: () -> Unit)
//   private fun NavigatorContextSwitch(onClick: () -> Unit)
//   private fun NavigatorEmptyState()
//   private fun navigatorTextOverlaps(first: String, second: String): Boolean
//   private fun NavigatorTopicRow(topic: ConversationNavigatorTopic, index: Int, count: Int, onClick: () -> Unit)
@Composable
internal fun NavigatorMapBody(
    snapshot: ConversationNavigatorSnapshot,
    maxHeight: Dp,
    onMessageSelected: (String) -> Unit,
    onContextSwitch: (() -> Unit)?
) {
    val colors = LocalErmColors.current
    // Highlights are chosen first because both the summary filter and the topic filter depend on
    // them.
    val highlights = snapshot.highlights.take(3)
    // A null summary, or one overlapping any highlight's text, ends up as an empty string, so
    // later checks need only isNotEmpty. For example, "  Trip plan " is trimmed to "Trip plan"
    // before it is compared.
    val summary = snapshot.summary
        ?.trim()
        ?.takeUnless { value -> highlights.any { navigatorTextOverlaps(it.text, value) } }
        .orEmpty()
    // Topics whose message is already shown as a highlight are dropped using this set.
    val highlightedMessageIds = highlights.map { it.messageId }.toSet()
    // The lazy sequence stops filtering as soon as four topics have passed both checks.
    val topics = snapshot.topics
        .asSequence()
        .filterNot { it.messageId in highlightedMessageIds }
        .filterNot { navigatorTextOverlaps(it.label, summary) }
        .take(4)
        .toList()
    // This flag decides whether the empty state or the sections below are shown.
    val hasMapContent = summary.isNotEmpty() || topics.isNotEmpty() || highlights.isNotEmpty()

    // heightIn caps the panel at maxHeight, and verticalScroll lets longer content scroll inside
    // that cap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (!hasMapContent) {
            NavigatorEmptyState()
        } else {
        if (summary.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                NavigatorSectionTitle("О чём разговор")
                Text(
                    text = summary,
                    color = colors.inkSoft,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        if (topics.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                NavigatorSectionTitle("Основные темы")
                topics.forEachIndexed { index, topic ->
                    NavigatorTopicRow(topic, index, topics.size) { onMessageSelected(topic.messageId) }
                }
            }
        }
        if (highlights.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                NavigatorSectionTitle("Главное")
                highlights.forEachIndexed { index, highlight ->
                    NavigatorHighlightRow(highlight, index, highlights.size) { onMessageSelected(highlight.messageId) }
                    // Dividers go only between rows: three highlights give two dividers, after
                    // indices 0 and 1.
                    if (index != highlights.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 38.dp),
                            thickness = 1.dp,
                            color = colors.line.copy(alpha = 0.4f)
                        )
                    }
                }
            }
        }
        }
        // This sits outside the empty/content branch, so the switch is shown whenever a callback
        // is given, even when there is no map content.
        onContextSwitch?.let { NavigatorContextSwitch(it) }
    }
}
