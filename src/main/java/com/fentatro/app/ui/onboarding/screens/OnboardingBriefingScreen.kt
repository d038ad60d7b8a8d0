/*
 * Shows an onboarding step where the user turns a morning and an evening report on or off and
 * picks a whole hour for each. The screen holds no state of its own: flags and time strings come
 * in as parameters, and every change goes back out through the callbacks, so the caller must feed
 * the new values back in for the switches and sliders to move. OnboardingBriefingScreen lays out
 * the heading, two BriefBlock cards and the continue button. Each card turns its time string into
 * a slider position with parseHour and writes slider moves back as "HH:00" text with formatHour.
 */
package com.fentatro.app.ui.onboarding.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Lays out the whole step. The morning values go only to the first card and the evening values
 * only to the second, and onContinue is the only way this screen moves the flow forward.
 */
@Composable
fun OnboardingBriefingScreen(
    morningEnabled: Boolean,
    morningTime: String,
    eveningEnabled: Boolean,
    eveningTime: String,
    onMorningToggle: (Boolean) -> Unit,
    onMorningTimeChange: (String) -> Unit,
    onEveningToggle: (Boolean) -> Unit,
    onEveningTimeChange: (String) -> Unit,
    onContinue: () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        val colors = LocalErmColors.current
        // The column scrolls vertically, so both cards and the button stay reachable on short
        // screens or with large font scaling. The system bar paddings keep its content clear of
        // the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.bg)
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
        ) {
            PageBadge("контроль")
            Spacer(Modifier.height(34.dp))
            Text(
                "Под твоим контролем",
                color = colors.ink,
                fontSize = 38.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 42.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Память, отчёты и доступы включаются только тогда, когда ты понимаешь зачем.",
                color = colors.inkSoft,
                fontSize = 14.sp,
            )

            Spacer(Modifier.height(24.dp))

            // The morning card limits its slider to hours 6 through 10, giving five positions.
            BriefBlock(
                title = "Утренний отчёт",
                subtitle = "Встречи, письма, риски и новости по интересам",
                enabled = morningEnabled,
                time = morningTime,
                minHour = 6,
                maxHour = 10,
                onToggle = onMorningToggle,
                onTimeChange = onMorningTimeChange,
            )

            Spacer(Modifier.height(16.dp))

            // The evening card limits its slider to hours 19 through 23. Stored times outside this
            // window are clamped by BriefBlock.
            BriefBlock(
                title = "Вечерний ритм",
                subtitle = "Итоги дня, напоминания на завтра",
                enabled = eveningEnabled,
                time = eveningTime,
                minHour = 19,
                maxHour = 23,
                onToggle = onEveningToggle,
                onTimeChange = onEveningTimeChange,
            )

            Spacer(Modifier.height(36.dp))

            Button(
                onClick = onContinue,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
            ) {
                Text("Продолжить", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Draws one report card: a title and a switch, plus an hour picker that is shown only while the
 * report is enabled. The same code serves both windows, and only minHour and maxHour differ.
 */
@Composable
private fun BriefBlock(
    title: String,
    subtitle: String,
    enabled: Boolean,
    time: String,
    minHour: Int,
    maxHour: Int,
    onToggle: (Boolean) -> Unit,
    onTimeChange: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.78f), RoundedCornerShape(18.dp))
            .border(1.dp, colors.line, RoundedCornerShape(18.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(subtitle, color = colors.inkSoft, fontSize = 12.sp)
            }
            Switch(
                checked = enabled,
                onCheckedChange = onToggle,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = colors.onPrimary,
                    checkedTrackColor = colors.primary,
                    uncheckedThumbColor = colors.inkSoft,
                    uncheckedTrackColor = colors.chip,
                    uncheckedBorderColor = colors.line,
                ),
            )
        }

        // When the switch is off, the label and slider are not composed at all, but the time
        // string is kept by the caller.
        if (enabled) {
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("в", color = colors.inkSoft, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                // The label shows the raw string, so "07:30" is displayed as given even though the
                // slider can only sit on whole hours.
                Text(time, color = colors.accentForeground, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.height(6.dp))
            // The time is clamped into the window before it reaches the Slider. For example,
            // "25:00" on the evening card becomes 23. Text that does not parse as a number falls
            // back to minHour.
            val hour = parseHour(time, minHour).coerceIn(minHour, maxHour)
            Slider(
                value = hour.toFloat(),
                onValueChange = { onTimeChange(formatHour(it.toInt().coerceIn(minHour, maxHour))) },
                modifier = Modifier.fillMaxWidth(),
                valueRange = minHour.toFloat()..maxHour.toFloat(),
                steps = (maxHour - minHour - 1).coerceAtLeast(0),
                colors = SliderDefaults.colors(
                    thumbColor = colors.accent,
                    activeTrackColor = colors.accent,
                    inactiveTrackColor = colors.chip,
                    activeTickColor = colors.accent,
                    inactiveTickColor = colors.line,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The end labels are built from the window bounds, not from the current time.
                Text(formatHour(minHour), color = colors.inkSoft, fontSize = 11.sp)
                Text(formatHour(maxHour), color = colors.inkSoft, fontSize = 11.sp)
            }
        }
    }
}

/**
 * Reads only the text before the first colon, so "08:45" gives 8. A string with no colon is parsed
 * whole, and anything that is not an integer returns fallback.
 */
private fun parseHour(time: String, fallback: Int): Int =
    time.substringBefore(':').toIntOrNull() ?: fallback

/**
 * Pads the hour to two digits and fixes the minutes at zero, so 7 becomes "07:00".
 */
private fun formatHour(hour: Int): String = "%02d:00".format(hour)
