/*
 * Shows a scrollable inbox of pending memory facts, where each fact can be accepted, rejected or
 * opened for editing, with accept-all and clear buttons above the list. MemoryInboxTab lays out
 * the list and passes its callbacks down to InboxFactRow, which builds each card from
 * CategoryTile, the fact text, a metadata line and three IconButtonLite buttons. BulkActions uses
 * two ActionPill buttons. A non-null selectedId acts as a shared lock that disables the bulk
 * buttons, row taps and every row button at once. Nothing here holds state, so every change goes
 * through the caller's callbacks.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.MemoryFact
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Stateless list. Items appear in this order: the bulk action row, then either the fact rows or
 * the empty placeholder.
 */
@Composable
fun MemoryInboxTab(
    inbox: List<MemoryFact>,
    selectedId: String?,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit,
    onEdit: (MemoryFact) -> Unit,
    onAcceptAll: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Bulk actions appear only when there are facts, so accept-all and clear are never offered
        // over an empty list.
        if (inbox.isNotEmpty()) {
            item { BulkActions(enabled = selectedId == null, onAcceptAll = onAcceptAll, onClear = onClear) }
        }
        if (inbox.isEmpty()) {
            item { EmptyInboxContent() }
        } else {
            // Keying by fact id keeps each row's composition tied to its fact when facts are
            // removed or reordered. LazyColumn requires unique keys, so two facts with the same id
            // would fail here.
            items(inbox.size, key = { inbox[it].id }) { index ->
                InboxFactRow(
                    fact = inbox[index],
                    disabled = selectedId != null,
                    onAccept = onAccept,
                    onReject = onReject,
                    onEdit = onEdit,
                )
            }
        }
    }
}

@Composable
private fun BulkActions(
    enabled: Boolean,
    onAcceptAll: () -> Unit,
    onClear: () -> Unit,
) {
    // The two pills share one enabled flag, so both are locked together while a fact is selected.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) on both pills splits the row width equally between them.
        ActionPill(
            label = "Принять все",
            filled = true,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = onAcceptAll,
        )
        ActionPill(
            label = "Очистить",
            filled = false,
            enabled = enabled,
            modifier = Modifier.weight(1f),
            onClick = onClear,
        )
    }
}

@Composable
internal fun InboxFactRow(
    fact: MemoryFact,
    disabled: Boolean,
    onAccept: (String) -> Unit,
    onReject: (String) -> Unit,
    onEdit: (MemoryFact) -> Unit,
) {
    // Modifier order matters here. Background and border draw the card first. Clip comes before
    // clickable so the ripple stays inside the rounded corners. Padding comes last so the whole
    // card, including its padding, responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(LocalErmColors.current.card, RoundedCornerShape(16.dp))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(16.dp))
            .clip(RoundedCornerShape(16.dp))
            .clickable(enabled = !disabled) { onEdit(fact) }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CategoryTile(fact.category)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Long fact text is cut off after four lines, so card height stays bounded.
            Text(
                text = fact.displayText,
                color = LocalErmColors.current.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 19.sp,
                maxLines = 4,
            )
            // The metadata line has up to three parts. The category label is always shown, while
            // confidence and source appear only when present. The source falls back to sourceId
            // only when source is null, so a blank but non-null source hides the label instead of
            // falling back.
            Row(
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = localizeFactCategory(fact.category),
                    color = LocalErmColors.current.inkMute,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // Confidence is treated as a fraction. For example, 0.876 becomes 87.6, and toInt
                // truncates it to 87%, so the value is not rounded.
                fact.confidence?.let { confidence ->
                    Text(
                        text = "${(confidence * 100.0).toInt()}%",
                        color = LocalErmColors.current.inkMute,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                (fact.source ?: fact.sourceId)?.takeIf { it.isNotBlank() }?.let { source ->
                    Text(
                        text = source,
                        color = LocalErmColors.current.inkMute,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
        // All three buttons follow the same disabled flag. Accept and reject pass only the id,
        // while edit passes the whole fact.
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Top,
        ) {
            IconButtonLite(
                icon = { AcceptIcon() },
                enabled = !disabled,
                onClick = { onAccept(fact.id) },
            )
            IconButtonLite(
                icon = { editIcon() },
                enabled = !disabled,
                onClick = { onEdit(fact) },
            )
            IconButtonLite(
                icon = { RejectIcon() },
                enabled = !disabled,
                onClick = { onReject(fact.id) },
            )
        }
    }
}

@Composable
private fun CategoryTile(category: String) {
    // A 40 dp tile with the accent color at 14% opacity, so the letter stands out against a faint
    // tint.
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(
                LocalErmColors.current.accent.copy(alpha = 0.14f),
                RoundedCornerShape(12.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Shows the first character of the category in upper case. An empty category produces an
        // empty tile.
        Text(
            text = category.take(1).uppercase(),
            color = LocalErmColors.current.accentForeground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun IconButtonLite(
    icon: @Composable () -> Unit,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The outer 48 dp box is the touch target, and the inner 34 dp box is the visible button. Taps
    // in the margin between them still count as clicks.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .background(
                    if (enabled) LocalErmColors.current.chip else LocalErmColors.current.chipSoft,
                    RoundedCornerShape(10.dp),
                )
                .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
    }
}

@Composable
private fun ActionPill(
    label: String,
    filled: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // A corner size of 100 percent rounds the ends fully into a pill, whatever the width. Clip
    // comes before clickable so the ripple follows that shape.
    Box(
        modifier = modifier
            .background(
                if (filled) LocalErmColors.current.primary else LocalErmColors.current.card,
                RoundedCornerShape(100),
            )
            .border(
                1.dp,
                if (filled) LocalErmColors.current.accent.copy(alpha = 0.5f) else LocalErmColors.current.line,
                RoundedCornerShape(100),
            )
            .clip(RoundedCornerShape(100))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text color follows the filled flag so the label keeps contrast against the pill
        // background.
        Text(
            text = label,
            color = if (filled) LocalErmColors.current.onPrimary else LocalErmColors.current.inkSoft,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
