/*
 * Draws the source chips and action buttons shown under a brief card. SourcesRow narrows a card's
 * evidence to a few labelled links, and opens each one through openBriefHttpUrl only when
 * normalizedBriefHttpUrl accepts its ref. ActionRow lays its actions out in a wrapping row and
 * passes the drawing and the callbacks to ActionRowItems. Both read colors from LocalErmColors and
 * the context from LocalContext.
 */
package com.fentatro.app.ui.brief

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.domain.models.BriefAction
import com.fentatro.app.domain.models.Evidence
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun SourcesRow(
    evidences: List<Evidence>,
    compactChips: Boolean = false
) {
    val context = LocalContext.current
    val colors = LocalErmColors.current
    // Only evidence types that can be shown as a source, one per label, at most three.
    val primarySources = evidences
        .filter { evidence ->
            evidence.type == "rss_article" ||
                evidence.type == "email" ||
                evidence.type == "calendar_event" ||
                evidence.type == "health_metric"
        }
        .mapNotNull { evidence ->
            val label = localizeEvidenceType(evidence.type)
            // A blank localized label drops the evidence, and the ref is kept so the chip can open
            // it. If each type has its own label, then email A, email B, rss C, calendar D, health
            // E yields email→A, rss→C, calendar→D: B loses to the first email, and take(3) cuts E.
            if (label.isBlank()) null else label to evidence.ref
        }
        .distinctBy { it.first }
        .take(3)
    // With no usable source nothing is emitted, so no empty row takes up space.
    if (primarySources.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A chip is enabled only when normalizedBriefHttpUrl returns non-null for its ref;
        // otherwise it stays visible but cannot be clicked.
        primarySources.forEach { (label, ref) ->
            val enabled = normalizedBriefHttpUrl(ref) != null
            if (compactChips) {
                // Clip comes before clickable, so the press ripple stays inside the pill; padding
                // comes last, so the whole pill, at least 36 dp tall, is the touch target.
                Row(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(colors.chip.copy(alpha = 0.72f), RoundedCornerShape(100.dp))
                        .clip(RoundedCornerShape(100.dp))
                        .clickable(enabled = enabled, role = Role.Button, onClick = { context.openBriefHttpUrl(ref) })
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    // The icon is picked from the label, and both icon and text dim when the chip
                    // is disabled.
                    FlowLineIcon(
                        reportSourceIcon(label),
                        if (enabled) colors.accentIcon else colors.inkDim,
                        Modifier.size(15.dp)
                    )
                    Text(
                        label,
                        color = if (enabled) colors.inkSoft else colors.inkDim,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp
                    )
                }
            } else {
                // This style keeps inkSoft whether or not the link is enabled, and only the click
                // is turned off.
                Text(
                    text = label,
                    modifier = Modifier.clickable(enabled = enabled) { context.openBriefHttpUrl(ref) },
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Renders one button per action; done and snooze go to the callbacks with the card id, links open
 * in the browser.
 */
@Composable
internal fun ActionRow(
    actions: List<BriefAction>,
    onMarkDone: (String) -> Unit,
    onSnooze: (String) -> Unit,
    compactChips: Boolean = false
) {
    val context = LocalContext.current
    val colors = LocalErmColors.current

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Only the spacing is set here; item layout and routing each action to onSnooze,
        // onMarkDone or the browser are left to ActionRowItems.
        ActionRowItems(actions, compactChips, colors, context, onSnooze, onMarkDone)
    }
}
