/*
 * Builds two Compose cards shown inside the chat: one presents a ShieldReport risk assessment and
 * the other presents a GeneratedStudyCourse. Both cards read their palette from LocalErmColors and
 * share the private section-title and color helpers defined below. The report card hides long
 * signal and action lists behind an expand toggle and can copy a suggested reply to the clipboard.
 * Text colors are switched on background luminance so that green and caution tones stay legible on
 * light themes. The course card shows only counts and hands opening the course to the caller's
 * callback.
 */
package com.fentatro.app.ui.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.features.GeneratedStudyCourse
import com.fentatro.app.data.features.ShieldReport
import com.fentatro.app.data.features.ShieldRisk
import com.fentatro.app.data.features.ShieldSignal
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Shows one report as a card with a header, summary, signals, numbered actions, an optional
 * copyable reply and a fixed disclaimer. Layout order matters only visually; every section except
 * the header, summary and disclaimer can disappear when its data is empty.
 */
@Composable
fun ShieldChatReportCard(
    report: ShieldReport
) {
    val colors = LocalErmColors.current
    val riskColor = shieldChatRiskColor(report.risk)
    // For CAUTION the icon and risk label switch to the theme's accentForeground, while the border
    // and icon badge keep riskColor. Every other level uses riskColor for all of these.
    val textAccent = if (report.risk == ShieldRisk.CAUTION) colors.accentForeground else riskColor
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // True only when collapsing would actually hide something: with 2 signals and 3 actions
    // nothing is cut and no toggle appears, while 3 signals or 4 actions make it true.
    val hasMore = report.signals.size > 2 || report.actions.size > 3
    // Keyed on report, so a different report instance starts collapsed again. Plain remember keeps
    // the flag across recompositions but not across activity recreation.
    var expanded by remember(report) { mutableStateOf(false) }
    // take(2) returns the whole list when it has fewer than two items, so short lists are
    // unaffected by the collapsed state.
    val visibleSignals = if (expanded) report.signals else report.signals.take(2)
    val visibleActions = if (expanded) report.actions else report.actions.take(3)
    // One shape object is passed to both background and border so the outline follows the filled
    // corners exactly.
    val shape = RoundedCornerShape(22.dp)

    Column(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .background(colors.card, shape)
            .border(1.dp, riskColor.copy(alpha = 0.34f), shape)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(riskColor.copy(alpha = 0.13f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Security,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = textAccent
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = shieldChatRiskLabel(report.risk),
                    color = textAccent,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = report.headline,
                    modifier = Modifier.semantics { heading() },
                    color = colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp
                )
            }
        }

        Text(
            report.summary,
            color = colors.inkSoft,
            fontSize = 14.sp,
            lineHeight = 20.sp
        )

        // The heading is emitted only together with at least one signal, so an empty list leaves
        // no orphan title.
        if (visibleSignals.isNotEmpty()) {
            ChatFeatureSectionTitle("Что насторожило")
            visibleSignals.forEach { signal ->
                ShieldChatSignal(signal)
            }
        }

        if (visibleActions.isNotEmpty()) {
            ChatFeatureSectionTitle("Что делать безопасно")
            // Numbers come from the position in visibleActions, starting at 1. Expanding appends
            // items after the first three, so those keep their numbers.
            visibleActions.forEachIndexed { index, action ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    Box(
                        modifier = Modifier
                            .size(23.dp)
                            .background(colors.green.copy(alpha = 0.12f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // Uses the luminance-adjusted green rather than colors.green, so the digit
                        // is darkened on light backgrounds.
                        Text(
                            "${index + 1}",
                            color = accessibleChatPositiveColor(),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        action,
                        modifier = Modifier.weight(1f),
                        color = colors.inkSoft,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
        }

        // The toggle exists only when hasMore is true, so expanded can never hide content with no
        // way back.
        if (hasMore) {
            TextButton(
                onClick = { expanded = !expanded },
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .semantics {
                        role = Role.Button
                        stateDescription = if (expanded) "Развёрнуто" else "Свёрнуто"
                    }
            ) {
                // The icon has no description because the text label next to it already names the
                // action.
                Icon(
                    imageVector = if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
                    contentDescription = null
                )
                Spacer(Modifier.width(6.dp))
                Text(if (expanded) "Свернуть" else "Показать всё")
            }
        }

        // A null or blank safeReply skips the whole block, heading included. The trimmed check is
        // isNotBlank, so whitespace-only replies are treated as absent.
        report.safeReply?.takeIf(String::isNotBlank)?.let { reply ->
            ChatFeatureSectionTitle("Безопасный ответ")
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.surface1, RoundedCornerShape(16.dp))
                    .border(1.dp, colors.lineHi, RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(reply, color = colors.ink, fontSize = 13.sp, lineHeight = 19.sp)
                // Copies the exact reply text as an AnnotatedString and confirms with a short
                // toast. The clipboard and context are captured from composition earlier because
                // the click lambda runs outside it.
                OutlinedButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(reply))
                        Toast.makeText(context, "Ответ скопирован", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = colors.accentForeground
                    )
                ) {
                    Icon(Icons.Rounded.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                    Spacer(Modifier.width(7.dp))
                    Text("Скопировать ответ")
                }
            }
        }

        // The disclaimer is unconditional and appears for every risk level, including LOW.
        Text(
            text = "Оценка помогает заметить риск, но не является гарантией. Не переводите деньги и не сообщайте коды, если остаются сомнения.",
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.surface1.copy(alpha = 0.72f), RoundedCornerShape(13.dp))
                .padding(10.dp),
            color = colors.inkMute,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Shows a generated course summary with card and question counts, plus a button that only invokes
 * onOpenCourse. Navigation and course state belong to the caller.
 */
@Composable
fun StudyChatCourseCard(
    course: GeneratedStudyCourse,
    onOpenCourse: () -> Unit
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .background(colors.card, shape)
            .border(1.dp, colors.accent.copy(alpha = 0.30f), shape)
            .padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(colors.accentSoft, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Tinted onAccent to contrast with the accentSoft tile behind it.
                Icon(
                    Icons.Outlined.AutoStories,
                    contentDescription = null,
                    modifier = Modifier.size(23.dp),
                    tint = colors.onAccent
                )
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "ТРЕНАЖЁР ЗНАНИЙ",
                    color = colors.accentForeground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                // Limited to two lines with an ellipsis. The report headline above has no such
                // limit and wraps freely.
                Text(
                    course.title,
                    modifier = Modifier.semantics { heading() },
                    color = colors.ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 21.sp
                )
            }
        }

        Text(
            course.summary,
            color = colors.inkSoft,
            fontSize = 13.sp,
            lineHeight = 19.sp
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Counts are taken from list sizes at composition time; an empty list shows 0.
            StudyCountChip("${course.cards.size} карточек")
            StudyCountChip("${course.questions.size} вопросов")
        }

        // The callback is passed straight through, so the card performs no work of its own on
        // click.
        Button(
            onClick = onOpenCourse,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 50.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = colors.onPrimary
            )
        ) {
            Icon(Icons.Rounded.AutoStories, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Открыть курс")
        }

        // A fixed note shown under every course card, whatever the course content.
        Text(
            "Ссылки на фрагменты сформированы Ермолаем — сверяйте цитаты с исходным материалом.",
            color = colors.inkMute,
            fontSize = 11.sp,
            lineHeight = 16.sp
        )
    }
}

/**
 * Renders a small read-only count label. RoundedCornerShape(100) means 100 percent corners, which
 * turns any size into a pill.
 */
@Composable
private fun StudyCountChip(label: String) {
    val colors = LocalErmColors.current
    Text(
        label,
        modifier = Modifier
            .background(colors.surface1, RoundedCornerShape(100))
            .padding(horizontal = 10.dp, vertical = 7.dp),
        color = colors.inkSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * Marked as a semantic heading so accessibility services can jump between the card's sections.
 */
@Composable
private fun ChatFeatureSectionTitle(text: String) {
    val colors = LocalErmColors.current
    Text(
        text,
        modifier = Modifier.semantics { heading() },
        color = colors.ink,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Colors each signal by its own severity rather than the report's overall risk, so a HIGH signal
 * stays red inside a CAUTION report. Evidence is shown in «» quotes only when it is not blank;
 * otherwise only the title appears.
 */
@Composable
private fun ShieldChatSignal(signal: ShieldSignal) {
    val colors = LocalErmColors.current
    val color = shieldChatRiskColor(signal.severity)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color.copy(alpha = 0.07f), RoundedCornerShape(16.dp))
            .border(1.dp, color.copy(alpha = 0.22f), RoundedCornerShape(16.dp))
            .padding(11.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(signal.title, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        signal.evidence.takeIf { it.isNotBlank() }?.let { evidence ->
            Text("«$evidence»", color = colors.inkSoft, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

/**
 * Composable only because it reads LocalErmColors. The when has no else branch, so adding a
 * ShieldRisk constant forces this mapping to be updated before the code compiles.
 */
@Composable
private fun shieldChatRiskColor(risk: ShieldRisk): Color {
    val colors = LocalErmColors.current
    return when (risk) {
        ShieldRisk.LOW -> accessibleChatPositiveColor()
        // A luminance above 0.5 counts as a light background. There, CAUTION uses accentDeep
        // instead of yellow, for example on a white background where luminance is 1.0.
        ShieldRisk.CAUTION -> if (colors.bg.luminance() > 0.5f) colors.accentDeep else colors.yellow
        ShieldRisk.HIGH -> colors.red
        ShieldRisk.UNKNOWN -> colors.inkMute
    }
}

/**
 * Shared positive color for the LOW risk tone and the action number digits.
 */
@Composable
private fun accessibleChatPositiveColor(): Color {
    val colors = LocalErmColors.current
    return if (colors.bg.luminance() > 0.5f) {
        // On light backgrounds green is blended 20% toward black, so the result is 80% green and
        // 20% black. Dark backgrounds use green unchanged.
        lerp(colors.green, Color.Black, 0.20f)
    } else {
        colors.green
    }
}

/**
 * A plain function because the labels need no theme values. Like the color mapping, it covers each
 * ShieldRisk constant without an else branch.
 */
private fun shieldChatRiskLabel(risk: ShieldRisk): String = when (risk) {
    ShieldRisk.LOW -> "НИЗКИЙ РИСК"
    ShieldRisk.CAUTION -> "НУЖНА ОСТОРОЖНОСТЬ"
    ShieldRisk.HIGH -> "ВЫСОКИЙ РИСК"
    ShieldRisk.UNKNOWN -> "РИСК НЕ ОПРЕДЕЛЁН"
}
