/*
 * Renders one BriefCard as a rounded card in a single Column, with colors taken from the theme's
 * LocalErmColors. Sections are added only when their data is present: title, body, the why-shown
 * note, actions and the cart button. The freshness row and SourcesRow are always called. onDone
 * and onSnooze are handed straight to ActionRow, while onOpen is only fired by the cart button,
 * with the computed prompt.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

// Draws the report card for one brief: its title, freshness, body, why-it-matters note,
// sources, actions and an optional VkusVill cart button.
@Composable
internal fun ReportsBriefCardView(
    card: BriefCard,
    onDone: (String) -> Unit,
    onSnooze: (String) -> Unit,
    onOpen: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // Because remember is keyed on card, the prompt is recomputed only when a card that is not
    // equal arrives, not on every recomposition. A null result means no cart button is drawn at
    // the bottom.
    val cartPrompt = remember(card) { card.vkusVillCartPromptOrNull() }
    // spacedBy(9.dp) inserts gaps only between children actually emitted, so skipped sections
    // leave no empty space behind.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // Both checks must pass, so a blank title is dropped even when shouldHideTitle returns
        // false.
        if (!shouldHideTitle(card) && card.title.isNotBlank()) {
            Text(
                text = card.title,
                color = colors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 21.sp
            )
        }
        // This row has no condition, so every card shows its freshness dot and label.
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FreshnessDot(card.freshness)
            Text(
                text = freshnessLabel(card.freshness),
                color = colors.inkMute,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 15.sp
            )
        }
        if (card.body.isNotBlank()) {
            Text(
                text = card.body,
                color = colors.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.Normal,
                lineHeight = 20.sp
            )
        }
        // The note is skipped when blank or when it only repeats the body.
        card.whyShown
            ?.takeIf { it.isNotBlank() && !it.equals(card.body, ignoreCase = true) }
            ?.let { whyShown ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Vertical accent bar 3 dp wide and 42 dp tall. The 100 dp corner radius
                    // exceeds half the width, so both ends come out fully rounded.
                    Box(
                        modifier = Modifier
                            .size(3.dp, 42.dp)
                            .background(colors.accent.copy(alpha = 0.72f), RoundedCornerShape(100.dp))
                    )
                    // weight(1f) gives the text column all width left after the 3 dp bar and the
                    // 10 dp gap, so a long note wraps instead of pushing past the card edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = "Почему важно",
                            color = colors.inkMute,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 14.sp
                        )
                        Text(
                            text = whyShown,
                            color = colors.inkSoft,
                            fontSize = 12.sp,
                            lineHeight = 17.sp
                        )
                    }
                }
            }
        // Called unconditionally, unlike ActionRow below, so how an empty evidence list looks is
        // decided inside SourcesRow.
        SourcesRow(card.evidence, true)
        if (card.actions.isNotEmpty()) {
            ActionRow(card.actions, onDone, onSnooze, true)
        }
        // Tapping passes the remembered prompt string to onOpen; nowhere else in this card is
        // onOpen invoked.
        cartPrompt?.let { prompt ->
            VkusVillCartButton({ onOpen(prompt) }, true)
        }
    }
}
