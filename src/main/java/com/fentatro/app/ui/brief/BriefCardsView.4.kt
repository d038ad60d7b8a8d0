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

/**
 * Renders up to three source chips for the evidence list and renders nothing when no evidence
 * qualifies.
 */
@Composable
private fun SourcesRow(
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
            // An evidence whose type localizes to a blank label gets no chip. Because distinctBy
            // keeps the first pair per label, only the first evidence's ref is used for a repeated
            // label.
            if (label.isBlank()) null else label to evidence.ref
        }
        .distinctBy { it.first }
        .take(3)
    // Returning early keeps an empty FlowRow out of the layout.
    if (primarySources.isEmpty()) return
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // A chip whose ref is not an http URL stays visible but is disabled, and in compact mode
        // it is dimmed.
        primarySources.forEach { (label, ref) ->
            val enabled = normalizedBriefHttpUrl(ref) != null
            if (compactChips) {
                // The clip comes before clickable so the ripple stays inside the pill. The padding
                // comes after clickable so the padded area also takes taps.
                Row(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(colors.chip.copy(alpha = 0.72f), RoundedCornerShape(100.dp))
                        .clip(RoundedCornerShape(100.dp))
                        .clickable(enabled = enabled, role = Role.Button, onClick = { openBriefHttpUrl(context, ref) })
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(7.dp)
                ) {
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
                // In non-compact mode the colour does not show whether the chip is enabled.
                Text(
                    text = label,
                    modifier = Modifier.clickable(enabled = enabled) { openBriefHttpUrl(context, ref) },
                    color = colors.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * Renders one tappable chip or text per action, and each action is dispatched on tap.
 */
@Composable
private fun ActionRow(
    actions: List<BriefAction>,
    onAction: (String) -> Unit,
    onCopy: (String) -> Unit,
    compactChips: Boolean = false
) {
    val context = LocalContext.current
    val colors = LocalErmColors.current

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        actions.forEach { action ->
            val label = action.label.trim()
            // A missing deep link is passed to the normalizer as an empty string. It is not
            // skipped.
            val actionHttpUrl = normalizedBriefHttpUrl(action.deepLink ?: "")
            // When the label has no " · " separator, the whole label is the prefix. For example,
            // "Календарь · завтра" gives "Календарь", which maps to Calendar.
            val prefix = label.substringBefore(" · ").trim()
            // The first matching branch wins. Each branch accepts the Cyrillic stem or its Latin
            // spelling, and an unmatched prefix falls back to Dot.
            val iconKind = when {
                prefix.contains("Кал", ignoreCase = true) || prefix.contains("Cal", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Calendar
                prefix.contains("Отпр", ignoreCase = true) || prefix.contains("Otpr", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Send
                prefix.contains("Созд", ignoreCase = true) || prefix.contains("Sozd", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Send
                prefix.contains("Напом", ignoreCase = true) || prefix.contains("Napom", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Clock
                prefix.contains("Уведом", ignoreCase = true) || prefix.contains("Uvedom", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Clock
                prefix.contains("Откр", ignoreCase = true) || prefix.contains("Otkr", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Arrow
                prefix.contains("Скоп", ignoreCase = true) || prefix.contains("Skop", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Copy
                prefix.contains("Поговор", ignoreCase = true) || prefix.contains("Pogovor", ignoreCase = true) ->
                    com.fentatro.app.ui.components.FlowIconKind.Agent
                else -> com.fentatro.app.ui.components.FlowIconKind.Dot
            }
            if (compactChips) {
                Row(
                    modifier = Modifier
                        .heightIn(min = 36.dp)
                        .background(colors.surface2, RoundedCornerShape(100.dp))
                        .clip(RoundedCornerShape(100.dp))
                        .clickable {
                            // An http deep link takes priority over the copy id. A copy action
                            // passes its body, while every other action passes its actionId. This
                            // dispatch is repeated below, so keep both in sync.
                            when {
                                actionHttpUrl != null -> openBriefHttpUrl(context, actionHttpUrl)
                                action.actionId == "copy" -> onCopy(action.body)
                                else -> onAction(action.actionId)
                            }
                        }
                        .padding(horizontal = 11.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FlowLineIcon(
                        iconKind,
                        colors.accentIcon,
                        Modifier.size(15.dp)
                    )
                    Text(
                        action.label,
                        color = colors.inkSoft,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 14.sp
                    )
                }
            } else {
                // Only this non-compact path highlights primary actions. Compact chips ignore
                // primary.
                Text(
                    text = action.label,
                    modifier = Modifier.clickable {
                        when {
                            actionHttpUrl != null -> openBriefHttpUrl(context, actionHttpUrl)
                            action.actionId == "copy" -> onCopy(action.body)
                            else -> onAction(action.actionId)
                        }
                    },
                    color = if (action.primary) colors.accentSoft else colors.inkSoft,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
