/*
 * Two stateless composables for the conversation navigator. One is a full-width tappable row, set
 * off by a divider, that forwards taps to the caller's onOpen lambda. The other is a centered
 * empty-state card. Both take their styling from shared theme colors or components.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.EmptyStateCard
import com.fentatro.app.ui.components.EmptyStateLayout
import com.fentatro.app.ui.theme.LocalErmColors

// Row below the navigator that opens the chat's original context.
@Composable
internal fun NavigatorContextSwitch(onOpen: () -> Unit) {
    // Colors come from the LocalErmColors composition local, so the divider and row follow
    // whichever palette the enclosing theme provides.
    val colors = LocalErmColors.current
    // The divider sits outside the Row, so it is not part of the clickable area.
    HorizontalDivider(thickness = 1.dp, color = colors.line.copy(alpha = 0.5f))
    // The 48dp minimum height keeps the whole row a usable touch target, even though its tallest
    // child is only 28dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClickLabel = "Открыть исходный контекст", role = Role.Button, onClick = onOpen)
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the child Text and icons from the accessibility tree,
                // so a screen reader announces only this single description as one button.
                contentDescription = "Открыть исходный контекст этого чата"
                role = Role.Button
                // Returning true reports the accessibility click as handled after onOpen runs,
                // matching what a normal tap does through clickable.
                onClick(label = "Открыть исходный контекст") { onOpen(); true }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 28dp rounded badge centers the 16dp icon, leaving 6dp on each side.
        Box(
            modifier = Modifier
                .size(28.dp)
                .background(colors.accentSoft.copy(alpha = 0.72f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp), tint = colors.onAccent)
        }
        // weight(1f) lets the label take all remaining width, which pushes the chevron to the
        // row's end.
        Text(
            text = "Исходный контекст чата",
            modifier = Modifier.weight(1f).padding(start = 10.dp),
            color = colors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        Icon(Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(17.dp), tint = colors.inkMute)
    }
}

// Placeholder shown while the conversation map has no entries yet.
@Composable
internal fun NavigatorEmptyState() {
    // The card spans the full width with 8dp vertical padding and uses the centered layout.
    EmptyStateCard(
        title = "Пока здесь пусто",
        subtitle = "Карта появится по ходу разговора",
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        vector = Icons.Outlined.AutoAwesome,
        layout = EmptyStateLayout.Centered,
    )
}
