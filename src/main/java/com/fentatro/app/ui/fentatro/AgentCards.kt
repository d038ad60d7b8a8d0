/*
 * Renders agent events as Compose cards: AgentEventCard sends a telecom event that has an account
 * to a dedicated account card and draws every other event as a generic card with a source icon,
 * title, update time, priority badge, summary, optional details and buttons. Both card kinds end
 * with AgentActions, which turns the event's actions into buttons that hand the tapped AgentAction
 * back through onAction. Colours are read from the LocalErmColors composition local. On the
 * generic card, priority picks the accent through eventAccent, while the telecom card takes its
 * colour from the account's network status. displayName and formatUpdatedAt supply the shared
 * source labels and time strings.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Router
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.data.agent.AgentAction
import com.fentatro.app.data.agent.AgentActionKind
import com.fentatro.app.data.agent.AgentActionStyle
import com.fentatro.app.data.agent.AgentEvent
import com.fentatro.app.data.agent.AgentPriority
import com.fentatro.app.data.agent.AgentSource
import com.fentatro.app.data.agent.TelecomAccount
import com.fentatro.app.data.agent.TelecomNetworkStatus
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun AgentEventCard(
    event: AgentEvent,
    account: TelecomAccount?,
    onAction: (AgentAction) -> Unit
) {
    // Both conditions are needed: a TELECOM event with a null account falls through to the generic
    // card below, and the early return keeps the two layouts from both being drawn.
    if (event.source == AgentSource.TELECOM && account != null) {
        TelecomAccountCard(event, account, onAction)
        return
    }

    val colors = LocalErmColors.current
    val accent = eventAccent(event.priority)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.card,
        shape = RoundedCornerShape(22.dp),
        border = BorderStroke(1.dp, colors.line)
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(11.dp)) {
                // When the accent equals the theme accent (HIGH priority), the icon is tinted with
                // accentForeground instead; the background itself is drawn at low alpha inside
                // AgentSourceIcon.
                AgentSourceIcon(
                    source = event.source,
                    tint = if (accent == colors.accent) colors.accentForeground else accent,
                    background = accent
                )
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        event.title,
                        color = colors.ink,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Subtitle joins the source label and the update time. For example, a MAIL
                    // event updated at 14:07 local time reads as the mail label, a middle dot,
                    // then "14:07".
                    Text(
                        "${event.source.displayName()} · ${formatUpdatedAt(event.updatedAt)}",
                        color = colors.inkMute,
                        fontSize = 12.sp
                    )
                }
                // Renders nothing for LOW priority, so the row then holds only the icon and the
                // title column.
                PriorityBadge(event.priority)
            }
            Text(event.summary, color = colors.inkSoft, fontSize = 14.sp, lineHeight = 20.sp)
            // Details are optional: a blank string hides the block entirely rather than leaving an
            // empty gap in the spacedBy column.
            if (event.details.isNotBlank()) {
                Text(
                    event.details,
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }
            AgentActions(
                primaryAction = event.primaryAction,
                secondaryActions = event.secondaryActions,
                onAction = onAction
            )
        }
    }
}

@Composable
private fun TelecomAccountCard(
    event: AgentEvent,
    account: TelecomAccount,
    onAction: (AgentAction) -> Unit
) {
    val colors = LocalErmColors.current
    // Unlike NetworkStatusBadge, a WORKING network turns red here when the event is CRITICAL, so
    // the icon and alert box signal urgency while the badge still shows the network as working.
    val statusColor = when (account.networkStatus) {
        TelecomNetworkStatus.WORKING -> if (event.priority == AgentPriority.CRITICAL) colors.red else colors.green
        TelecomNetworkStatus.LIMITED -> colors.yellow
        TelecomNetworkStatus.SUSPENDED -> colors.red
        TelecomNetworkStatus.OUTAGE -> colors.red
    }
    // Only CRITICAL events get a tinted border (status colour at 46% alpha); every other priority
    // uses the ordinary line colour.
    val accent = if (event.priority == AgentPriority.CRITICAL) {
        statusColor.copy(alpha = 0.46f)
    } else {
        colors.line
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.card,
        shape = RoundedCornerShape(24.dp),
        border = BorderStroke(1.dp, accent)
    ) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AgentSourceIcon(AgentSource.TELECOM, statusColor, statusColor)
                Spacer(Modifier.width(11.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(account.title, color = colors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "${account.accountNumberMasked} · ${formatUpdatedAt(account.lastUpdatedAt)}",
                        color = colors.inkMute,
                        fontSize = 12.sp
                    )
                }
                NetworkStatusBadge(account.networkStatus)
            }

            // The alert box is hidden only when priority is LOW and there is no outage; an outage
            // forces it to show even for a LOW event.
            if (event.priority != AgentPriority.LOW || account.outage != null) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(statusColor.copy(alpha = 0.09f), RoundedCornerShape(16.dp))
                        .border(1.dp, statusColor.copy(alpha = 0.18f), RoundedCornerShape(16.dp))
                        .padding(13.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // An outage selects the error icon; otherwise the warning icon is used.
                        Icon(
                            imageVector = if (account.outage != null) Icons.Outlined.ErrorOutline else Icons.Outlined.WarningAmber,
                            contentDescription = null,
                            modifier = Modifier.size(19.dp),
                            tint = statusColor
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(event.title, modifier = Modifier.weight(1f), color = colors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(event.summary, color = colors.inkSoft, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Balance is drawn in the status colour when it is below the next charge. For
                // example, a balance of 150 against a charge of 300 is highlighted, while 300
                // against 300 stays ink.
                TelecomMetric(
                    label = "Баланс",
                    value = "${account.balance} ${account.currency}",
                    modifier = Modifier.weight(1f),
                    color = if (account.balance < account.nextChargeAmount) statusColor else colors.ink
                )
                // Shows the speed when the account has one and falls back to the tariff name,
                // which is why the tariff name can appear twice on the card.
                TelecomMetric(
                    label = "Тариф",
                    value = account.speed ?: account.tariffName,
                    modifier = Modifier.weight(1f)
                )
            }

            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                TelecomLine("Тариф", account.tariffName)
                // The amount here is labelled with account.currency, like the balance metric
                // above.
                TelecomLine("Следующее списание", "${account.nextChargeDate} · ${account.nextChargeAmount} ${account.currency}")
                // Optional rows: the package line appears only when packageRemaining is non-null,
                // and an outage adds both its status and its reason.
                account.packageRemaining?.let { TelecomLine("Остаток пакета", it) }
                account.outage?.let {
                    TelecomLine("Статус", it.status)
                    TelecomLine("Причина", it.reason)
                }
            }

            AgentActions(
                primaryAction = event.primaryAction,
                secondaryActions = event.secondaryActions,
                onAction = onAction
            )
        }
    }
}

/**
 * Label-over-value tile used in the two-column metric row; color lets the caller highlight the
 * value and otherwise defaults to the theme ink.
 */
@Composable
private fun TelecomMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    color: Color = LocalErmColors.current.ink
) {
    val colors = LocalErmColors.current
    Column(
        modifier = modifier
            .background(colors.surface1, RoundedCornerShape(15.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(label, color = colors.inkMute, fontSize = 11.sp)
        // The value is cut to one line with an ellipsis, so long balances or tariff names cannot
        // push the two weighted tiles out of line.
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun TelecomLine(label: String, value: String) {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text(label, modifier = Modifier.weight(1f), color = colors.inkMute, fontSize = 12.sp)
        Text(value, color = colors.inkSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun AgentActions(
    primaryAction: AgentAction?,
    secondaryActions: List<AgentAction>,
    onAction: (AgentAction) -> Unit
) {
    val colors = LocalErmColors.current
    // Only the first two secondary actions are rendered; any further entries in the list are not
    // shown.
    val visibleSecondary = secondaryActions.take(2)
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A null primary action leaves only the secondary buttons; with no actions at all the
        // FlowRow stays empty.
        primaryAction?.let { action ->
            Button(
                onClick = { onAction(action) },
                modifier = Modifier.height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (action.style == AgentActionStyle.DESTRUCTIVE) colors.red else colors.primary,
                    contentColor = if (action.style == AgentActionStyle.DESTRUCTIVE) Color.White else colors.onPrimary
                )
            ) {
                Text(action.label, fontWeight = FontWeight.Bold)
            }
        }
        visibleSecondary.forEach { action ->
            if (action.kind == AgentActionKind.DISCUSS) {
                OutlinedButton(
                    onClick = { onAction(action) },
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    border = BorderStroke(1.dp, colors.lineHi)
                ) {
                    Text(action.label, color = colors.ink, fontWeight = FontWeight.SemiBold)
                }
            } else {
                TextButton(
                    onClick = { onAction(action) },
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Text(action.label, color = colors.accentForeground, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun AgentSourceIcon(
    source: AgentSource,
    tint: Color = LocalErmColors.current.accentForeground,
    background: Color = LocalErmColors.current.accent
) {
    val icon = when (source) {
        // TELECOM and SMART_HOME share the router icon; only the description text tells them
        // apart.
        AgentSource.TELECOM -> Icons.Outlined.Router
        AgentSource.MAIL -> Icons.Outlined.Email
        AgentSource.CALENDAR -> Icons.Outlined.CalendarMonth
        AgentSource.HEALTH -> Icons.Outlined.FavoriteBorder
        AgentSource.DOCUMENTS -> Icons.Outlined.CheckCircle
        AgentSource.SMART_HOME -> Icons.Outlined.Router
        AgentSource.SYSTEM -> Icons.Outlined.Schedule
    }
    Box(
        modifier = Modifier
            .size(42.dp)
            .background(background.copy(alpha = 0.12f), RoundedCornerShape(13.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The source's display name doubles as the accessibility description.
        Icon(icon, contentDescription = source.displayName(), modifier = Modifier.size(21.dp), tint = tint)
    }
}

@Composable
private fun PriorityBadge(priority: AgentPriority) {
    // LOW priority draws no badge at all, so the empty LOW label below exists only to keep the
    // when exhaustive.
    if (priority == AgentPriority.LOW) return
    val colors = LocalErmColors.current
    val accent = eventAccent(priority)
    val text = when (priority) {
        AgentPriority.CRITICAL -> "Срочно"
        AgentPriority.HIGH -> "Важно"
        AgentPriority.MEDIUM -> "Сегодня"
        AgentPriority.LOW -> ""
    }
    Text(
        text,
        modifier = Modifier
            .background(accent.copy(alpha = 0.10f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        color = if (accent == colors.accent) colors.accentForeground else accent,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun NetworkStatusBadge(status: TelecomNetworkStatus) {
    val colors = LocalErmColors.current
    // Pairs the label text with its colour; the colour is used both for the 6dp dot and for the
    // text, over a 10% alpha pill.
    val pair = when (status) {
        TelecomNetworkStatus.WORKING -> "Работает" to colors.green
        TelecomNetworkStatus.LIMITED -> "Нестабильно" to colors.yellow
        TelecomNetworkStatus.SUSPENDED -> "Приостановлено" to colors.red
        TelecomNetworkStatus.OUTAGE -> "Авария" to colors.red
    }
    Row(
        modifier = Modifier
            .background(pair.second.copy(alpha = 0.10f), CircleShape)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(modifier = Modifier.size(6.dp).background(pair.second, CircleShape))
        Text(pair.first, color = pair.second, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun eventAccent(priority: AgentPriority): Color {
    val colors = LocalErmColors.current
    return when (priority) {
        AgentPriority.CRITICAL -> colors.red
        AgentPriority.HIGH -> colors.accent
        AgentPriority.MEDIUM -> colors.yellow
        AgentPriority.LOW -> colors.green
    }
}

/**
 * Exhaustive mapping from source to user-facing label, used both in the generic card subtitle and
 * as the icon's content description.
 */
fun AgentSource.displayName(): String = when (this) {
    AgentSource.TELECOM -> "Телеком"
    AgentSource.MAIL -> "Почта"
    AgentSource.CALENDAR -> "Календарь"
    AgentSource.HEALTH -> "Здоровье"
    AgentSource.DOCUMENTS -> "Документы"
    AgentSource.SMART_HOME -> "Умный дом"
    AgentSource.SYSTEM -> "Ермолай"
}

/**
 * Keeps only the hour and minute in the device's default time zone and drops the date, so an
 * update from an earlier day shows just its clock time. For example, an instant at 09:05 UTC
 * formats as "12:05" on a device set to UTC+3.
 */
fun formatUpdatedAt(instant: Instant): String {
    // withZone is required because an Instant carries no hour or minute fields by itself; without
    // a zone, formatting the HH and mm fields fails with an exception.
    val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())
    return formatter.format(instant)
}
