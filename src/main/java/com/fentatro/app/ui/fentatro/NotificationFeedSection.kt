package com.fentatro.app.ui.fentatro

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.push.NotificationFeedStore
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Лента уведомлений — показывает до 3-х элементов
 * с возможностью раскрыть остальное.
 */
@Composable
fun NotificationFeedSection(
    items: List<NotificationFeedStore.FeedItem>,
    onTapItem: (NotificationFeedStore.FeedItem) -> Unit,
    onClear: () -> Unit,
) {
    val colors = LocalErmColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "УВЕДОМЛЕНИЯ",
                color = colors.ringsInkMute,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
            Text(
                "Очистить",
                color = colors.ringsInkMute,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable { onClear() },
            )
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Максимум 3 строки, остальное — через «Показать ещё».
            var expanded by remember { mutableStateOf(false) }
            val visible = if (expanded) items else items.take(3)
            for (item in visible) {
                NotificationFeedRow(item, onClick = { onTapItem(item) })
            }
            if (items.size > 3) {
                Text(
                    if (expanded) "Свернуть" else "Показать ещё ${items.size - 3}",
                    color = colors.ringsInkMute,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded = !expanded }
                        .padding(vertical = 8.dp),
                )
            }
        }
    }
}

@Composable
private fun NotificationFeedRow(
    item: NotificationFeedStore.FeedItem,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val iconTint = colors.ringsOrange
    val icon = when (item.kind) {
        "generation_ready" -> Icons.Outlined.Image
        "price_drop" -> Icons.Outlined.FlightTakeoff
        else -> Icons.Outlined.Notifications
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.ringsPanelBg, RoundedCornerShape(18.dp))
            .border(1.dp, colors.ringsPanelBorder, RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .clickable { onClick() }
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(iconTint.copy(alpha = 0.13f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = iconTint,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.title,
                color = colors.ringsInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                item.body,
                color = colors.ringsInkMute,
                fontSize = 13.sp,
            )
        }
        if (!item.read) {
            Box(
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(8.dp)
                    .background(iconTint, CircleShape),
            )
        }
    }
}
