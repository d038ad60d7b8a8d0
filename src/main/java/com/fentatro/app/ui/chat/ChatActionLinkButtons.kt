/*
 * Renders a reply's action links as a column of tappable cards: the map links first as one group,
 * then all other links in their list order. Tapping a card hands its URL to the system with an
 * ACTION_VIEW intent.
 */
package com.fentatro.app.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * The action links taken out of a reply's text: its map links under the group's heading, then the
 * hotel and basket links. Each opens its address outside the app.
 */
@Composable
internal fun ChatActionLinkButtons(links: List<ChatActionLink>) {
    val context = LocalContext.current
    val colors = LocalErmColors.current
    // runCatching swallows failures such as no app being able to handle the URL, so the tap then
    // does nothing instead of crashing.
    val open = { url: String -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // When chatMapActionGroup returns null, no map section appears. Because the line below
        // drops map links, they are then not shown anywhere.
        chatMapActionGroup(links)?.let { group ->
            group.heading?.let { Text(it, color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
            group.items.forEach { item -> ChatActionLinkButton(item.title, item.subtitle) { open(item.link.url) } }
        }
        links.filterNot { it.isMapAction }.forEach { link -> ChatActionLinkButton(link.title, link.subtitle) { open(link.url) } }
    }
}

/**
 * Clipping comes before background and clickable, so both the fill and the press ripple follow the
 * rounded corners. The subtitle line is drawn even when it is empty.
 */
@Composable
private fun ChatActionLinkButton(title: String, subtitle: String, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.accent.copy(alpha = 0.10f))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(title, color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = colors.inkSoft, fontSize = 12.sp)
    }
}
