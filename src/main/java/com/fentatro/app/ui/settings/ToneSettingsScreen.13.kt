/*
 * Provides two building blocks for settings screens: a full-width card that stacks its content on
 * a raised neumorphic surface, and an error row that shows a message with an optional retry
 * button. Both take their colors from LocalErmColors, and the error row tints its fill and border
 * from the same red.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(22.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .softNeumorphicSurface(colors.paper, colors.line, shape, elevation = 9.dp)
            .padding(14.dp),
        content = content,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    )
}

@Composable
internal fun ToneErrorCard(message: String, onRetry: (() -> Unit)?) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(20.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Assertive }
            .background(colors.red.copy(alpha = 0.09f), shape)
            .border(1.dp, colors.red.copy(alpha = 0.24f), shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weight 1f lets the message take the remaining width and wrap, which keeps the button at
        // the end of the row.
        Text(message, Modifier.weight(1f), colors.inkSoft, fontSize = 13.sp, lineHeight = 18.sp)
        // A null onRetry shows the message without any button.
        if (onRetry != null) {
            TextButton(onClick = onRetry) {
                Text("Повторить", color = colors.accentForeground, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
