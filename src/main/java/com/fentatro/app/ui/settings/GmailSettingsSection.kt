/*
 * Renders a settings card for the Gmail link from the GmailStatus it is given, where the connected
 * flag picks both the status line and which button appears; the card never changes that status
 * itself but hands clicks back through onConnect or onDisconnect, and the caller recomposes it
 * with a new status.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fentatro.app.domain.models.GmailStatus
import androidx.compose.material3.OutlinedButton
import com.fentatro.app.ui.theme.ImportantActionHaptic
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.performImportantActionHaptic

@Composable
fun GmailSection(
    state: GmailStatus,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val colors = LocalErmColors.current
    // The same 16.dp rounded shape goes to both background and border so the fill and the outline
    // line up.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, RoundedCornerShape(16.dp))
            .border(1.dp, colors.line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("\u2709\uFE0F")
            // weight(1f) gives the text column all the row width left beside the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text("Gmail", color = colors.ink, fontWeight = FontWeight.Bold)
                // If connected with a null email, orEmpty leaves the label ending after the colon
                // rather than showing "null".
                Text(
                    if (state.connected) "Подключено: ${state.email.orEmpty()}"
                    else "Не подключено",
                    color = colors.inkSoft,
                )
            }
        }
        if (state.connected) {
            // Disconnect hands onDisconnect straight to the button with no haptic, unlike the
            // connect path.
            OutlinedButton(
                onClick = onDisconnect,
                modifier = Modifier.fillMaxWidth(),
                border = BorderStroke(1.dp, colors.inkSoft.copy(alpha = 0.42f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.inkSoft),
            ) { Text("Отключить Gmail") }
        } else {
            Button(
                onClick = remember(haptic, onConnect) {
                    {
                        // The haptic fires before onConnect runs, so feedback comes before
                        // whatever the connect flow starts.
                        haptic.performImportantActionHaptic(ImportantActionHaptic.Connect)
                        onConnect()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.primary,
                    contentColor = colors.onPrimary,
                ),
            ) { Text("Подключить Gmail") }
        }
    }
}
