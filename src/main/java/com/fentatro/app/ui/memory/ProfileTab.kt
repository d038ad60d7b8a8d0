/*
 * Shows an editable profile form with name, city, interest chips and morning and evening report
 * schedules, and hands the edited values back through a callback. ProfileTab keeps a local draft
 * of every field, compares it with the incoming UserProfile to decide whether anything changed,
 * and passes all seven values to onSave together when the button is pressed. ProfileCard gives
 * each section a titled frame. BriefRow turns a report's "HH:MM" time into an on/off switch plus a
 * whole-hour slider limited to a given range. Colors come from LocalErmColors throughout.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.data.profile.UserProfile
import com.fentatro.app.ui.onboarding.screens.ONBOARDING_INTERESTS
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun ProfileTab(
    profile: UserProfile,
    onSave: (
        name: String,
        city: String,
        interests: List<String>,
        morningEnabled: Boolean,
        morningTime: String,
        eveningEnabled: Boolean,
        eveningTime: String,
    ) -> Unit,
) {
    // Each draft is keyed on its own profile field, so edits survive recomposition but are
    // replaced once that field of the incoming profile changes; a new profile whose city differs
    // resets only the city draft.
    var name by remember(profile.name) { mutableStateOf(profile.name) }
    var city by remember(profile.city) { mutableStateOf(profile.city) }
    var interests by remember(profile.interests) { mutableStateOf(profile.interests.toSet()) }
    var morningEnabled by remember(profile.morningBriefEnabled) {
        mutableStateOf(profile.morningBriefEnabled)
    }
    var morningTime by remember(profile.morningBriefTime) {
        mutableStateOf(profile.morningBriefTime)
    }
    var eveningEnabled by remember(profile.eveningBriefEnabled) {
        mutableStateOf(profile.eveningBriefEnabled)
    }
    var eveningTime by remember(profile.eveningBriefTime) {
        mutableStateOf(profile.eveningBriefTime)
    }

    // Interests are compared as sets, so order and duplicates in the profile list do not count: a
    // profile with [a, b] and a draft of {b, a} is not dirty.
    val dirty = name != profile.name ||
        city != profile.city ||
        interests != profile.interests.toSet() ||
        morningEnabled != profile.morningBriefEnabled ||
        morningTime != profile.morningBriefTime ||
        eveningEnabled != profile.eveningBriefEnabled ||
        eveningTime != profile.eveningBriefTime

    // Read once here and shared by the chip, button and other colors below.
    val colors = LocalErmColors.current

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        ProfileCard("Кто ты") {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Имя") },
                singleLine = true,
                colors = profileFieldColors(),
            )
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = city,
                onValueChange = { city = it.take(64) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Город") },
                singleLine = true,
                colors = profileFieldColors(),
            )
        }

        Spacer(Modifier.height(14.dp))

        ProfileCard("Интересы") {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips come only from ONBOARDING_INTERESTS. A key in the profile that is not in
                // that list stays in the draft set and is saved, but has no chip to remove it.
                ONBOARDING_INTERESTS.forEach { interest ->
                    val selected = interest.key in interests
                    Box(
                        modifier = Modifier
                            .background(
                                if (selected) colors.primary else colors.chip,
                                RoundedCornerShape(100),
                            )
                            .border(
                                1.dp,
                                if (selected) colors.accent else colors.line,
                                RoundedCornerShape(100),
                            )
                            .clickable {
                                // selected was computed when this chip was composed, so a click
                                // flips that state by building a new set, which triggers
                                // recomposition and updates dirty.
                                interests = if (selected) interests - interest.key
                                else interests + interest.key
                            }
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        Text(
                            text = interest.label,
                            color = if (selected) colors.onPrimary else colors.ink,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        ProfileCard("Утренний отчёт") {
            // The morning slider covers 06:00 to 10:00 and the evening one below covers 19:00 to
            // 23:00.
            BriefRow(
                enabled = morningEnabled,
                time = morningTime,
                min = 6,
                max = 10,
                onEnabledChange = { morningEnabled = it },
                onTimeChange = { morningTime = it },
            )
        }

        Spacer(Modifier.height(14.dp))

        ProfileCard("Вечерний отчёт") {
            BriefRow(
                enabled = eveningEnabled,
                time = eveningTime,
                min = 19,
                max = 23,
                onEnabledChange = { eveningEnabled = it },
                onTimeChange = { eveningTime = it },
            )
        }

        Spacer(Modifier.height(20.dp))

        // interests goes out as a list in the draft set's iteration order, not necessarily the
        // profile's original order.
        Button(
            onClick = {
                onSave(
                    name,
                    city,
                    interests.toList(),
                    morningEnabled,
                    morningTime,
                    eveningEnabled,
                    eveningTime,
                )
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(50.dp),
            enabled = dirty,
            shape = RoundedCornerShape(100),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.primary,
                contentColor = colors.onPrimary,
                disabledContainerColor = colors.chip,
                disabledContentColor = colors.inkSoft,
            ),
        ) {
            Text(
                text = if (dirty) "Сохранить" else "Сохранено",
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
private fun ProfileCard(title: String, content: @Composable () -> Unit) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card.copy(alpha = 0.78f), RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
    ) {
        Text(
            text = title,
            color = colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        content()
    }
}

/**
 * Takes the time as an "HH:MM" string and shows the slider only while the report is enabled. The
 * caller owns both values and gets every change back through the two callbacks.
 */
@Composable
private fun BriefRow(
    enabled: Boolean,
    time: String,
    min: Int,
    max: Int,
    onEnabledChange: (Boolean) -> Unit,
    onTimeChange: (String) -> Unit,
) {
    val colors = LocalErmColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = if (enabled) "в $time" else "Выключен",
            modifier = Modifier.weight(1f),
            color = if (enabled) colors.accentForeground else colors.inkSoft,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Switch(
            checked = enabled,
            onCheckedChange = onEnabledChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.onPrimary,
                checkedTrackColor = colors.primary,
                uncheckedThumbColor = colors.inkSoft,
                uncheckedTrackColor = colors.chip,
                uncheckedBorderColor = colors.line,
            ),
        )
    }
    if (enabled) {
        Spacer(Modifier.height(6.dp))
        // Only the hour part is read and clamped to the range, with min as the fallback if it is
        // not a number. With min 6 and max 10, "07:30" gives 7, "05:00" gives 6 and "x" gives 6.
        val hour = time.substringBefore(':').toIntOrNull()?.coerceIn(min, max) ?: min
        Slider(
            value = hour.toFloat(),
            onValueChange = { onTimeChange("%02d:00".format(it.toInt().coerceIn(min, max))) },
            valueRange = min.toFloat()..max.toFloat(),
            steps = (max - min - 1).coerceAtLeast(0),
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = colors.accent,
                activeTrackColor = colors.accent,
                inactiveTrackColor = colors.line,
                activeTickColor = colors.accent,
                inactiveTickColor = colors.lineHi,
            ),
        )
    }
    LaunchedEffect(enabled, time) {}
}

@Composable
private fun profileFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LocalErmColors.current.ink,
    unfocusedTextColor = LocalErmColors.current.ink,
    cursorColor = LocalErmColors.current.accentForeground,
    focusedBorderColor = LocalErmColors.current.accent,
    unfocusedBorderColor = LocalErmColors.current.line,
    focusedLabelColor = LocalErmColors.current.accentForeground,
    unfocusedLabelColor = LocalErmColors.current.inkSoft,
)
