/*
 * Builds the stateless pieces of the agent's service setup and management screens. These are the
 * Russian labels of the integration types, a section title marked as a heading, a privacy note, a
 * selectable service card and a connected-service card. None of them holds state: selection,
 * connection and expansion come in as parameters, and taps go back out through callbacks. So the
 * caller owns every toggle and must recompose with new values for a change to show. When an
 * integration is present, its name and permissions take precedence over the type's label.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.data.agent.AgentIntegration
import com.fentatro.app.data.agent.AgentIntegrationType
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * The `when` is exhaustive with no `else` branch, so adding an integration type breaks the build
 * until it gets a label here.
 */
internal fun AgentIntegrationType.setupLabel(): String = when (this) {
    AgentIntegrationType.TELECOM -> "Связь"
    AgentIntegrationType.MAIL -> "Почта"
    AgentIntegrationType.CALENDAR -> "Календарь"
    AgentIntegrationType.HEALTH -> "Здоровье"
}

@Composable
internal fun AgentSectionTitle(text: String) {
    Text(
        text,
        color = LocalErmColors.current.ink,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .padding(top = 8.dp)
            .semantics { heading() },
    )
}

@Composable
internal fun SetupPrivacyNote() {
    Text(
        "Данные подключённых сервисов используются только для подсказок Ермолая. Подключение можно отключить в любой момент.",
        color = LocalErmColors.current.inkMute,
        fontSize = 12.sp,
        lineHeight = 16.sp,
    )
}

/**
 * A selectable service row of the setup list; the border turns accent while selected.
 */
@Composable
internal fun SetupServiceCard(
    type: AgentIntegrationType,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    // Both the whole row and the switch call the same onClick. The switch drops the boolean it is
    // given, so the caller decides the new selection from isSelected.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, if (isSelected) colors.accent else colors.line, shape)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted label takes the free width, which keeps the switch at the row's end for any
        // label length.
        Text(type.setupLabel(), color = colors.ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = isSelected, onCheckedChange = { onClick() })
    }
}

/**
 * A connected-service row: a switch toggles the connection, and the permissions the integration
 * reports can be expanded below it.
 */
@Composable
internal fun ServiceManagementCard(
    integrationType: AgentIntegrationType,
    integration: AgentIntegration?,
    isConnected: Boolean,
    isPermissionsExpanded: Boolean,
    onExpandToggle: () -> Unit,
    onToggleConnection: () -> Unit,
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.card, shape)
            .border(1.dp, colors.line, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The integration's own name wins; the generic type label is used only while no
            // integration is known.
            Text(
                integration?.name ?: integrationType.setupLabel(),
                color = colors.ink,
                fontSize = 15.sp,
                modifier = Modifier.weight(1f),
            )
            // As in the setup card, the switch ignores its new value and leaves the connect or
            // disconnect decision to onToggleConnection.
            Switch(checked = isConnected, onCheckedChange = { onToggleConnection() })
        }
        // A null integration and a null permission list both become an empty list, so the expand
        // button only appears when there is at least one permission.
        val permissions = integration?.permissions.orEmpty()
        if (permissions.isNotEmpty()) {
            TextButton(onClick = onExpandToggle) {
                // The button label follows isPermissionsExpanded, which the caller flips through
                // onExpandToggle.
                Text(if (isPermissionsExpanded) "Скрыть разрешения" else "Разрешения")
            }
            if (isPermissionsExpanded) {
                // Each permission string is drawn as its own bulleted line, in the order the
                // integration lists it.
                permissions.forEach { Text("• $it", color = colors.inkSoft, fontSize = 13.sp) }
            }
        }
    }
}
