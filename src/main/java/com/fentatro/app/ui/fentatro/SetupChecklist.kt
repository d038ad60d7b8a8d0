/*
 * Draws a setup checklist: a small heading above a rounded, bordered card where each
 * SetupChecklistItem becomes one row, with thin dividers between rows. The composable keeps no
 * state of its own. Completion, labels and actions all come from the items passed in, and every
 * row reports a tap through the single onAction callback, which receives that item's SetupAction.
 * Each row shows a status marker, the title and value, and then either an action pill or a 1dp
 * spacer.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.fentatro.SetupAction
import com.fentatro.app.domain.fentatro.SetupChecklistItem
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun SetupChecklist(
    items: List<SetupChecklistItem>,
    onAction: (SetupAction) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "ЧТО НАСТРОЕНО",
            color = LocalErmColors.current.inkSoft,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.sp
        )
        // The background and the border use the same 18dp rounded shape, so the outline follows
        // the filled corners.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(LocalErmColors.current.card, RoundedCornerShape(18.dp))
                .border(1.dp, LocalErmColors.current.lineHi, RoundedCornerShape(18.dp))
        ) {
            items.forEachIndexed { index, item ->
                ChecklistRow(item = item, onAction = onAction)
                // A divider is drawn only between rows. With three items, indices 0 and 1 get one
                // and index 2 (lastIndex) does not. An empty list draws an empty card.
                if (index < items.lastIndex) {
                    // Divider between rows, inset past the status marker
                    Spacer(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 48.dp)
                            .height(1.dp)
                            .background(LocalErmColors.current.lineHi)
                    )
                }
            }
        }
    }
}

@Composable
private fun ChecklistRow(
    item: SetupChecklistItem,
    onAction: (SetupAction) -> Unit
) {
    // The whole row responds to taps only when the item is incomplete and has an action. Completed
    // items, and items without an action, ignore taps.
    val enabled = !item.isComplete && item.action != null
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = enabled) { item.action?.let(onAction) }
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            modifier = Modifier
                .size(14.dp)
                .then(
                    if (item.isComplete) {
                        Modifier
                    } else {
                        Modifier
                            .background(LocalErmColors.current.inkMute.copy(alpha = 0.16f), RoundedCornerShape(50))
                            .border(1.dp, LocalErmColors.current.inkMute.copy(alpha = 0.36f), RoundedCornerShape(50))
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            if (item.isComplete) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = LocalErmColors.current.green
                )
            }
        }
        // weight(1f) gives the text column all remaining width, which pushes the pill or spacer to
        // the end. A long title is cut at one line and a long value at two.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            Text(
                text = item.title,
                color = LocalErmColors.current.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
            Text(
                text = item.value,
                color = LocalErmColors.current.inkSoft,
                fontSize = 12.sp,
                maxLines = 2
            )
        }
        // This uses the row's enabled condition plus a non-null actionTitle. An item with an
        // action but no title still has a tappable row, but shows no pill.
        if (!item.isComplete && item.action != null && item.actionTitle != null) {
            // Clip comes before clickable, so the ripple stays inside the pill shape. Padding
            // comes after clickable, so the padded area is tappable too.
            Text(
                text = item.actionTitle,
                modifier = Modifier
                    .background(LocalErmColors.current.accent.copy(alpha = 0.14f), RoundedCornerShape(100.dp))
                    .clip(RoundedCornerShape(100.dp))
                    .clickable { item.action?.let(onAction) }
                    .padding(horizontal = 9.dp, vertical = 6.dp),
                color = LocalErmColors.current.accentForeground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        } else {
            // Keeps a trailing child in the row. With spacedBy(10.dp), the text column therefore
            // ends 11dp before the row padding (the 10dp gap plus the 1dp spacer).
            Spacer(Modifier.width(1.dp))
        }
    }
}
