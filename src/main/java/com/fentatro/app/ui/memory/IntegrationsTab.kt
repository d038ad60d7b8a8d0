/*
 * Renders a list of service integrations as cards, each with an emoji, title, description, status
 * badge and one action pill, and reports taps back through two callbacks that receive the
 * integration's definition key. IntegrationsTab chooses between an empty-state placeholder and a
 * lazy list, and IntegrationRow draws each entry. The row derives a tint from the status and
 * decides which callback its pill invokes. StatusBadge and ActionPill are stateless helpers used
 * only by the row. No state is kept here, so a status change shows only when the caller passes a
 * new items list.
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.integrations.IntegrationSnapshot
import com.fentatro.app.data.integrations.IntegrationStatus
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun IntegrationsTab(
    items: List<IntegrationSnapshot>,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit,
) {
    // An empty list returns early with the placeholder, so the LazyColumn is only built when there
    // is at least one entry.
    if (items.isEmpty()) {
        Column(Modifier.fillMaxSize()) {
            MemoryEmptyState(subtitle = "Подключения и предложения по сервисам появятся здесь.")
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        contentPadding = PaddingValues(bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by definition.key, so keys must be unique within the list, because
        // Compose rejects duplicate keys in a lazy list. The key also keeps each row's identity
        // when the list is reordered.
        items(items, key = { it.definition.key }) { snapshot ->
            IntegrationRow(snapshot, onAccept, onDecline)
        }
    }
}

@Composable
private fun IntegrationRow(
    snapshot: IntegrationSnapshot,
    onAccept: (String) -> Unit,
    onDecline: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // ACCEPTED uses the accent colour and PERMANENTLY_DECLINED the muted ink. Every other status,
    // including DECLINED and unknown strings, uses the soft ink. This colour only tints the emoji
    // circle, at 16% alpha.
    val accent = when (snapshot.status) {
        IntegrationStatus.ACCEPTED -> colors.accent
        IntegrationStatus.PERMANENTLY_DECLINED -> colors.inkMute
        else -> colors.inkSoft
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.78f), RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(accent.copy(alpha = 0.16f), CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(snapshot.definition.emoji, fontSize = 22.sp) }
        Spacer(Modifier.size(12.dp))
        // The weight gives the text column whatever width is left after the 44dp icon, the spacers
        // and the pill, so long descriptions wrap instead of pushing the pill off the card.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(snapshot.definition.title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.size(8.dp))
                StatusBadge(snapshot.status)
            }
            Spacer(Modifier.height(2.dp))
            Text(snapshot.definition.description, color = colors.inkSoft, fontSize = 12.sp)
        }
        Spacer(Modifier.size(10.dp))
        // Only ACCEPTED offers disconnect via onDecline. Every other status offers connect via
        // onAccept, and non-permanent ones get the primary colours so they stand out. For example,
        // a DECLINED row shows a primary-coloured pill that calls onAccept(key).
        when (snapshot.status) {
            IntegrationStatus.ACCEPTED -> {
                ActionPill("Отключить", colors.chip, colors.ink) { onDecline(snapshot.definition.key) }
            }
            IntegrationStatus.PERMANENTLY_DECLINED -> {
                ActionPill("Подключить", colors.chip, colors.ink) { onAccept(snapshot.definition.key) }
            }
            else -> {
                ActionPill("Подключить", colors.primary, colors.onPrimary) { onAccept(snapshot.definition.key) }
            }
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    val colors = LocalErmColors.current
    // The status is a plain String compared against IntegrationStatus constants, so an
    // unrecognised value falls through to the dash label instead of failing.
    val (label, color) = when (status) {
        IntegrationStatus.ACCEPTED -> "ON" to colors.accentForeground
        IntegrationStatus.DECLINED -> "позже" to colors.inkSoft
        IntegrationStatus.PERMANENTLY_DECLINED -> "выкл" to colors.inkMute
        else -> "—" to colors.inkSoft
    }
    // The accepted badge is tinted with the accent colour rather than its text colour
    val bg = if (status == IntegrationStatus.ACCEPTED) colors.accent else color
    Box(
        modifier = Modifier
            .background(bg.copy(alpha = 0.18f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) {
        Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun ActionPill(label: String, bg: Color, fg: Color, onClick: () -> Unit) {
    // The background is drawn with its own rounded shape, clip then confines the click ripple to
    // the pill, and padding placed after clickable keeps the padded area tappable.
    Box(
        modifier = Modifier
            .background(bg, RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
