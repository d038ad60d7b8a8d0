/*
 * Renders open loops as cards, each with done, snooze and dismiss actions, or an empty-state
 * message when there are none. OpenLoopsTab lays out one LoopRow per loop. Each row derives an age
 * phrase from createdAt and an icon from category, and it hands every user action back to the
 * caller as the loop id. Nothing here changes the list itself, so rows change only when the caller
 * passes a new list. ActionPill supplies the round buttons.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.data.chat.entities.OpenLoopEntity
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors

import java.time.Instant
import java.time.temporal.ChronoUnit

@Composable
fun OpenLoopsTab(
    loops: List<OpenLoopEntity>,
    onDone: (Long) -> Unit,
    onSnooze: (Long, Long) -> Unit,
    onDismiss: (Long) -> Unit,
) {
    // An empty list returns early with the empty state, so the LazyColumn is never composed in
    // that case.
    if (loops.isEmpty()) {
        Column(modifier = Modifier.fillMaxSize()) {
            MemoryEmptyState(subtitle = "Планы, обещания и отложенные дела из разговоров появятся здесь.")
        }
        return
    }
    LazyColumn(
        contentPadding = PaddingValues(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
    ) {
        // Keying by id keeps each row's remembered snooze-menu flag with its own loop when loops
        // are removed or reordered. Compose rejects duplicate keys, so ids must be unique within
        // the list.
        items(loops, key = { it.id }) { loop ->
            LoopRow(loop = loop, onDone = onDone, onSnooze = onSnooze, onDismiss = onDismiss)
        }
    }
}

@Composable
private fun LoopRow(
    loop: OpenLoopEntity,
    onDone: (Long) -> Unit,
    onSnooze: (Long, Long) -> Unit,
    onDismiss: (Long) -> Unit,
) {
    // Keyed on loop.id, so the menu flag starts closed again if this slot is reused for a
    // different loop.
    var snoozeMenu by remember(loop.id) { mutableStateOf(false) }
    val colors = LocalErmColors.current
    // Unparseable timestamps count as "today"
    val daysAgo = remember(loop.createdAt) {
        try {
            // DAYS.between counts whole 24-hour periods and drops any remainder, so 47 hours gives
            // 1. A future timestamp gives a negative count, which the when below shows as today.
            ChronoUnit.DAYS.between(Instant.parse(loop.createdAt), Instant.now())
        } catch (_: Throwable) { 0L }
    }
    // Ages of 7 to 13 days collapse into one phrase. From 14 on, the count is shown again, so 20
    // gives "20 дн. назад".
    val agePhrase = when {
        daysAgo <= 0 -> "сегодня"
        daysAgo == 1L -> "вчера"
        daysAgo in 2..6 -> "$daysAgo дн. назад"
        daysAgo in 7..13 -> "неделю назад"
        else -> "$daysAgo дн. назад"
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.78f), RoundedCornerShape(14.dp))
            .border(1.dp, colors.line, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take whatever width is left after the fixed-size
        // buttons.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FlowLineIcon(categoryIcon(loop.category), colors.accentForeground, Modifier.size(16.dp))
                Spacer(Modifier.size(6.dp))
                Text(
                    loop.text,
                    color = colors.ink,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(2.dp))
            Text(agePhrase, color = colors.inkMute, fontSize = 11.sp)
        }
        Spacer(Modifier.size(8.dp))
        ActionPill(
            label = "✓",
            background = colors.primary,
            contentColor = colors.onPrimary,
            onClick = { onDone(loop.id) },
        )
        Spacer(Modifier.size(6.dp))
        Box {
            ActionPill(
                label = "⏰",
                background = colors.chip,
                contentColor = colors.ink,
                onClick = { snoozeMenu = true },
            )
            // The menu sits in the same Box as the snooze pill, so it drops down from that button.
            // Each option calls its callback and then closes the menu.
            DropdownMenu(expanded = snoozeMenu, onDismissRequest = { snoozeMenu = false }) {
                // The second argument is the snooze length in days: 1, 3 or 7 across the three
                // items.
                DropdownMenuItem(text = { Text("Завтра") }, onClick = { onSnooze(loop.id, 1); snoozeMenu = false })
                DropdownMenuItem(text = { Text("Через 3 дня") }, onClick = { onSnooze(loop.id, 3); snoozeMenu = false })
                DropdownMenuItem(text = { Text("Через неделю") }, onClick = { onSnooze(loop.id, 7); snoozeMenu = false })
                // This item dismisses the loop instead of snoozing it, using the separate
                // onDismiss callback.
                DropdownMenuItem(text = { Text("Отложено не нужно") }, onClick = { onDismiss(loop.id); snoozeMenu = false })
            }
        }
    }
}

@Composable
private fun ActionPill(
    label: String,
    background: Color,
    contentColor: Color,
    onClick: () -> Unit,
) {
    // The outer 48dp box is the clickable area, larger than the 36dp visible circle, which makes
    // the button easier to tap.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(background, RoundedCornerShape(50))
                .clip(RoundedCornerShape(50)),
            contentAlignment = Alignment.Center,
        ) {
            Text(label, color = contentColor, fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
    }
}

private fun categoryIcon(category: String): FlowIconKind = when (category) {
    "todo" -> FlowIconKind.Check
    "plan" -> FlowIconKind.Calendar
    "promise" -> FlowIconKind.Check
    "deferred" -> FlowIconKind.Stop
    else -> FlowIconKind.Alert
}
