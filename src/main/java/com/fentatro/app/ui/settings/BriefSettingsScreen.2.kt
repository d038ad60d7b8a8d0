/*
 * Two stateless composables for the brief-delivery settings screen: a status line summarising how
 * many daily reports are on, and a card holding the morning and evening delivery rows. Both read a
 * BriefSettingsModel. The card reports each edit to onModelChange as a function from model to
 * model, so the caller applies it to whatever model it holds at that moment rather than to the
 * snapshot this composition saw.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun ScheduleStatusRow(model: BriefSettingsModel, saving: Boolean) {
    val colors = LocalErmColors.current
    // Counts how many of the two report flags are on, so the value is always 0, 1 or 2; for
    // example, morning on and evening off gives 1.
    val activeCount = listOf(model.morningEnabled, model.eveningEnabled).count { it }
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The status dot uses the accent colour when at least one report is on and muted ink when
        // none are. A 100.dp corner radius on a 7.dp box draws it as a circle.
        Box(
            modifier = Modifier
                .size(7.dp)
                .background(if (activeCount > 0) colors.accent else colors.inkMute, RoundedCornerShape(100.dp)),
        )
        // The label is picked by activeCount. The else branch can only be reached with 2, because
        // the count never exceeds the two flags.
        Text(
            text = when (activeCount) {
                0 -> "Автоматические отчёты выключены"
                1 -> "Включён один ежедневный отчёт"
                else -> "Включены утренний и вечерний отчёты"
            },
            modifier = Modifier.weight(1f),
            color = colors.inkSoft,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Medium,
        )
        // The spinner appears only while saving is true. It sits after the weighted text, which
        // shrinks to leave room for it.
        if (saving) {
            CircularProgressIndicator(
                modifier = Modifier.size(14.dp),
                color = colors.accentForeground,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Composable
internal fun ScheduleRhythmCard(
    model: BriefSettingsModel,
    onModelChange: ((BriefSettingsModel) -> BriefSettingsModel) -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .padding(horizontal = 15.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Расписание дня",
            modifier = Modifier.padding(top = 10.dp, bottom = 3.dp),
            color = colors.inkMute,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Arguments are passed by position, so their order must match DeliveryWindowRow's
        // parameters. Each callback copies only its own field, leaving the other fields of the
        // model untouched.
        DeliveryWindowRow(
            FlowIconKind.Brief,
            "Утренний отчёт",
            "Главные дела и сигналы на начало дня",
            model.morningEnabled,
            model.morningTime,
            "Время утром",
            { morning -> onModelChange { it.copy(morningEnabled = morning) } },
            { time -> onModelChange { it.copy(morningTime = time) } },
        )
        // The divider visually separates the morning row from the evening row.
        ScheduleDivider()
        DeliveryWindowRow(
            FlowIconKind.Calendar,
            "Вечерний отчёт",
            "Итоги дня и то, что осталось на завтра",
            model.eveningEnabled,
            model.eveningTime,
            "Время вечером",
            { evening -> onModelChange { it.copy(eveningEnabled = evening) } },
            { time -> onModelChange { it.copy(eveningTime = time) } },
        )
    }
}
