/*
 * Draws the quiet-hours settings as one bordered row: a start time field, a dash, an end time
 * field and a switch pushed to the far end. The row keeps no state of its own. Each control
 * reports through the same callback with all three values: the one it changed, plus the other two
 * read from the same preferences. So the row only shows a new value once the caller stores it and
 * passes updated preferences back in.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.fentatro.app.data.prefs.AgentPreferences
import com.fentatro.app.ui.settings.TimeField
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * The agent's quiet hours under their section title: the window's start and end (HH:mm, a window
 * may cross midnight) and the switch; every change hands all three values to [onChange].
 */
@Composable
internal fun AgentQuietHoursRow(
    preferences: AgentPreferences,
    onChange: (enabled: Boolean, start: String, end: String) -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Editing the start keeps the current end and enabled flag, so the caller always gets a
        // complete window.
        TimeField(preferences.quietHoursStart) { onChange(preferences.quietHoursEnabled, it, preferences.quietHoursEnd) }
        Text("–", color = colors.ink)
        TimeField(preferences.quietHoursEnd) { onChange(preferences.quietHoursEnabled, preferences.quietHoursStart, it) }
        // The weighted spacer takes the free width, which places the switch at the row's end.
        Spacer(Modifier.weight(1f))
        // The switch only flips the enabled flag. The window times go with it unchanged, so
        // turning quiet hours off and on again keeps the saved window.
        Switch(
            checked = preferences.quietHoursEnabled,
            onCheckedChange = { onChange(it, preferences.quietHoursStart, preferences.quietHoursEnd) },
            modifier = Modifier.testTag("quiet-hours-switch"),
        )
    }
}
