/*
 * Draws brief cards with Compose, reading colors from LocalErmColors at composition. BriefCardView
 * stacks a card's parts in a rounded, bordered column: title, a freshness row built from
 * FreshnessDot and a label, body, sources, actions and an optional cart button. SectionHeader
 * draws the uppercase label placed above a group of cards.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.BriefCard
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * The label is uppercased at render time, so callers can pass it in any case.
 */
@Composable
internal fun SectionHeader(label: String) {
    Text(
        modifier = Modifier.padding(top = 2.dp),
        text = label.uppercase(),
        color = LocalErmColors.current.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 0.sp,
    )
}

@Composable
internal fun BriefCardView(
    card: BriefCard,
    onDone: (String) -> Unit,
    onSnooze: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    // Keyed on card, the prompt is recomputed only when a card that is not equal to the previous
    // one arrives. A null result means no cart button is shown.
    val vkusVillCartPrompt = remember(card) { card.vkusVillCartPromptOrNull() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(20.dp))
            .border(1.dp, colors.lineHi, RoundedCornerShape(20.dp))
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // The title is skipped when shouldHideTitle says so or when the title is blank or only
        // whitespace.
        if (!shouldHideTitle(card) && card.title.isNotBlank()) {
            Text(
                text = card.title,
                color = LocalErmColors.current.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            FreshnessDot(card.freshness)
            Text(
                text = freshnessLabel(card.freshness),
                color = colors.inkSoft,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (card.body.isNotBlank()) {
            Text(
                text = card.body,
                color = LocalErmColors.current.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            )
        }
        // The sources row is always composed, unlike the title, body and actions, which each
        // depend on a check.
        SourcesRow(card.evidence)
        // The action row gets only onDone and onSnooze. onOpen is used only by the cart button
        // below.
        if (card.actions.isNotEmpty()) {
            ActionRow(card.actions, onDone, onSnooze)
        }
        // The remembered prompt text is what gets passed to onOpen.
        vkusVillCartPrompt?.let { prompt ->
            VkusVillCartButton(
                onClick = { onOpen(prompt) },
            )
        }
    }
}

@Composable
internal fun FreshnessDot(freshness: String?) {
    // Only the exact string "older" gets the muted color. Null or any other value, such as
    // "fresh", gets the accent.
    val color = if (freshness == "older") LocalErmColors.current.inkMute else LocalErmColors.current.accent
    Box(
        modifier = Modifier
            .size(7.dp)
            .background(color, CircleShape),
    )
}
