package com.fentatro.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.ChatMessage
import com.fentatro.app.ui.theme.LocalErmColors
import java.util.Locale

// This file shows part of the conversation navigator panel: the search result row,
// the heading modifier, the label helpers and the text overlap check.
// Members declared in other parts and used here:
//   ConversationNavigatorPanel
//   private fun NavigatorHeader(onBack: () -> Unit, onAction: () -> Unit)
//   private fun NavigatorSearchHeader(text: String, requester: FocusRequester, onQuery: (String) -> Unit, onBack: () -> Unit, onClose: () -> Unit)
//   private fun NavigatorIconButton(vector: ImageVector, description: String, onClick: () -> Unit)
//   private fun NavigatorMapBody_uFdPcIQ(snapshot: ConversationNavigatorSnapshot, width: Float, onSelect: (String) -> Unit, onTopic: () -> Unit)
//   private fun NavigatorSectionTitle(title: String)
//   private fun NavigatorTopicRow(topic: ConversationNavigatorTopic, index: Int, total: Int, onOpen: () -> Unit)
//   private fun NavigatorHighlightRow(highlight: ConversationNavigatorHighlight, index: Int, total: Int, onOpen: () -> Unit)
//   private fun NavigatorContextSwitch(onSwitch: () -> Unit)
//   private fun NavigatorEmptyState()
//   private fun NavigatorSearchBody_6a0pyJM(query: String, results: List<ConversationNavigatorSearchResult>, width: Float, onOpen: (String) -> Unit)
//   private fun NavigatorSearchHint(text: String)

internal fun Modifier.semanticsHeading(): Modifier =
    this.semantics { heading() }

@Composable
internal fun NavigatorSearchResultRow(
    result: ConversationNavigatorSearchResult,
    index: Int,
    total: Int,
    onOpen: () -> Unit,
) {
    val colors = LocalErmColors.current
    val speaker = result.role.userFacingSpeaker()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .clickable(
                role = Role.Button,
                onClickLabel = "Перейти к сообщению",
                onClick = onOpen,
            )
            .clearAndSetSemantics {
                // The clickable's own semantics and the child Texts are replaced, so a screen
                // reader announces the row as one button. The index is zero-based, so index 0 of 5
                // reads "Результат 1 из 5".
                contentDescription = "Результат ${index + 1} из $total. $speaker. ${result.excerpt}"
                role = Role.Button
                onClick(label = "Перейти к сообщению") {
                    onOpen()
                    // Returning true reports the accessibility action as handled.
                    true
                }
            }
            .padding(vertical = 7.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = speaker,
            color = colors.accentForeground,
            fontSize = 10.sp,
            lineHeight = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = result.excerpt,
            color = colors.inkSoft,
            fontSize = 13.sp,
            lineHeight = 18.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Without an else branch this when must cover every kind, so a new kind will not compile until it
 * gets a label here and in symbol().
 */
internal fun ConversationNavigatorHighlightKind.userFacingLabel(): String =
    when (this) {
        ConversationNavigatorHighlightKind.Decision -> "Решение"
        ConversationNavigatorHighlightKind.Conclusion -> "Вывод"
        ConversationNavigatorHighlightKind.Commitment -> "Договорённость"
        ConversationNavigatorHighlightKind.Pinned -> "Закреплено"
    }

internal fun ConversationNavigatorHighlightKind.symbol(): String =
    when (this) {
        ConversationNavigatorHighlightKind.Decision -> "✓"
        ConversationNavigatorHighlightKind.Conclusion -> "→"
        ConversationNavigatorHighlightKind.Commitment -> "○"
        ConversationNavigatorHighlightKind.Pinned -> "★"
    }

private fun ChatMessage.Role.userFacingSpeaker(): String =
    when (this) {
        ChatMessage.Role.User -> "Вы"
        ChatMessage.Role.Assistant -> "Ермолай"
        ChatMessage.Role.System -> "Система"
    }

internal fun navigatorResultCountLabel(count: Int): String {
    // A negative count is shown as 0.
    val safeCount = count.coerceAtLeast(0)
    val noun = when {
        // Russian plural rules: 11–14 always take the genitive plural, otherwise the last digit
        // decides. So 1 and 21 give "результат", 3 and 22 give "результата", and 12, 25 and 0 give
        // "результатов". The 11..14 check must stay first.
        safeCount % 100 in 11..14 -> "результатов"
        safeCount % 10 == 1 -> "результат"
        safeCount % 10 in 2..4 -> "результата"
        else -> "результатов"
    }
    return "Найдено: $safeCount $noun"
}

private val NAVIGATOR_WHITESPACE = Regex("\\s+")

internal fun navigatorTextOverlaps(first: String, second: String): Boolean {
    // Comparison ignores case, outer spaces and runs of inner whitespace. For example, "  Да\n нет
    // " and "да нет" compare equal.
    val left = first.trim().lowercase(Locale.ROOT).replace(NAVIGATOR_WHITESPACE, " ")
    val right = second.trim().lowercase(Locale.ROOT).replace(NAVIGATOR_WHITESPACE, " ")
    // Without this guard, a blank string would match everything, because every string starts with
    // "".
    if (left.isEmpty() || right.isEmpty()) return false
    // Texts count as overlapping when they are equal or one is a prefix of the other. "план"
    // overlaps "план работ" in either argument order.
    return left == right || left.startsWith(right) || right.startsWith(left)
}
