/*
 * Renders two pieces of a settings screen: a thin indented rule drawn between schedule rows, and
 * an interests section that shows every entry of InterestAxisOptions with its label, its id and a
 * switch. Selection state is read from model.axes, and every change goes out through
 * onToggleInterest with the axis id. The caller owns and updates the set; this code only
 * recomposes from it.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun ScheduleDivider() {
    // Padding comes before background, so the 49dp start inset stays uncoloured and the 1dp line
    // is drawn at 58% opacity from there to the end.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .padding(start = 49.dp)
            .background(LocalErmColors.current.line.copy(alpha = 0.58f))
    )
}

@Composable
internal fun InterestSection(
    model: BriefSettingsModel,
    onToggleInterest: (String) -> Unit,
) {
    SettingsSection("Что важно") {
        Text("Интересы", color = LocalErmColors.current.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text("Выбери до 3 — приоритеты твоего отчёта.", color = LocalErmColors.current.inkMute, fontSize = 12.sp)
        // The whole row can be tapped as well as its switch, and both paths call onToggleInterest
        // with the same axis id.
        InterestAxisOptions.forEach { axis ->
            val selected = model.axes.contains(axis.id)
            // Keying remember on the callback and the axis keeps the same lambda instance across
            // recompositions as long as neither changes.
            val toggle = remember(onToggleInterest, axis) {
                { onToggleInterest(axis.id); Unit }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = toggle)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(axis.label, color = LocalErmColors.current.ink, fontSize = 14.sp)
                    Text(axis.id, color = LocalErmColors.current.inkMute, fontSize = 11.sp)
                }
                // The switch toggles the axis regardless of the reported checked state;
                // at most 3 axes can be on, so unselected switches are disabled at the limit.
                val onCheckedChange = remember(onToggleInterest, axis) {
                    { _: Boolean -> onToggleInterest(axis.id); Unit }
                }
                Switch(
                    checked = selected,
                    onCheckedChange = onCheckedChange,
                    enabled = selected || model.axes.size < 3,
                    colors = switchColors(),
                )
            }
        }
    }
}

