/*
 * Draws a full-width logout row tinted with the theme's red. It holds an icon tile and two text
 * lines meaning "Log out" and "End the current session", and the whole row calls onClick when
 * tapped. The private helpers below each return the current value of a Compose State, for pair,
 * string, appearance-preference and logout-UI state.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.prefs.AppearancePreferences
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun LogoutButton(onClick: () -> Unit) {
    // Reads the palette from the theme's composition local, so the row follows whichever colors
    // the enclosing theme provides.
    val colors = LocalErmColors.current
    // Modifier order matters here: background and border use the same 18dp shape, and clip comes
    // before clickable so the press ripple stays inside the rounded corners. Padding comes after
    // clickable, so the padded area also responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.red.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .border(1.dp, colors.red.copy(alpha = 0.28f), RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Uses a 12% red tint over the background color for the tile fill, with a 20% red border.
        FlowIconTile(
            kind = FlowIconKind.Logout,
            size = 34.dp,
            cornerRadius = 10.dp,
            iconSize = 18.dp,
            tint = colors.red,
            background = moreIconTileBackground(colors.red, colors.bg, 0.12f),
            border = colors.red.copy(alpha = 0.20f),
        )
        // Weight 1f gives the text column all width left after the tile and the 12dp spacing.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Выйти",
                color = colors.red,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Завершить текущую сессию",
                color = colors.inkMute,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * Reading value inside a composable subscribes the caller to later changes of this State.
 */
private fun pairStateValue(state: State<Pair<String, String>>): Pair<String, String> {
    return state.value
}

private fun stringStateValue(state: State<String>): String {
    return state.value
}

private fun preferencesStateValue(state: State<AppearancePreferences>): AppearancePreferences {
    return state.value
}

private fun logoutStateValue(state: State<LogoutUiState>): LogoutUiState {
    return state.value
}
