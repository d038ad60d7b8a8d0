/*
 * Supplies shared pieces for the brief settings screen: switch and outlined text field colors
 * taken from the app's LocalErmColors theme, a mapping from the API settings DTO to the screen
 * model, and a reader for a humanSummary string in a JSON reply. The two color functions read a
 * CompositionLocal, so they can only be called during composition.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.ui.theme.LocalErmColors
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Checked switches pair a primary track with an onPrimary thumb, and unchecked ones use the chip
 * track, inkSoft thumb and line border.
 */
@Composable
internal fun switchColors(): SwitchColors =
  SwitchDefaults.colors(
    checkedThumbColor = LocalErmColors.current.onPrimary,
    checkedTrackColor = LocalErmColors.current.primary,
    uncheckedThumbColor = LocalErmColors.current.inkSoft,
    uncheckedTrackColor = LocalErmColors.current.chip,
    uncheckedBorderColor = LocalErmColors.current.line,
  )

@Composable
internal fun textFieldColors(): TextFieldColors =
  OutlinedTextFieldDefaults.colors(
    focusedTextColor = LocalErmColors.current.ink,
    unfocusedTextColor = LocalErmColors.current.ink,
    focusedBorderColor = LocalErmColors.current.accent,
    unfocusedBorderColor = LocalErmColors.current.line,
    focusedLabelColor = LocalErmColors.current.accentForeground,
    unfocusedLabelColor = LocalErmColors.current.inkSoft,
    cursorColor = LocalErmColors.current.accentForeground,
  )

/**
 * Each null field gets a fixed default before normalized() runs, so a DTO with only axes set
 * yields profession "base", "07:00" and "21:00" disabled, a jitterWindow of 30 and
 * "Europe/Moscow".
 */
internal fun BriefSettingsDto.toModel(): BriefSettingsModel =
  BriefSettingsModel(
    axes = axes.orEmpty(),
    profession = profession ?: "base",
    themes = themes.orEmpty(),
    morningTime = morningTime ?: "07:00",
    morningEnabled = morningEnabled ?: false,
    eveningTime = eveningTime ?: "21:00",
    eveningEnabled = eveningEnabled ?: false,
    jitterWindow = jitterWindow ?: 30,
    userTz = userTz ?: "Europe/Moscow",
  ).normalized()

/**
 * Gives null unless the receiver is a JsonObject whose humanSummary is a primitive, so a JSON null
 * or a nested object yields null, while a number comes back as its string form.
 */
internal fun JsonElement.humanSummary(): String? =
  (this as? JsonObject)
    ?.get("humanSummary")
    ?.takeIf { value -> value.isJsonPrimitive }
    ?.asString
