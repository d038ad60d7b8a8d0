/*
 * Builds a scrolling index of settings screens from Section groups and SettingsRow entries, each
 * row calling the navigation callback it was given. The optional callbacks decide what the app
 * group holds: a null callback drops its row, and when all three are null the group and its title
 * are left out. The data and security group is fixed, with security above diagnostics.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.CanonicalBackButton
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground

/**
 * The "settings" destination opened from the More tab: one row per settings screen. Diagnostics
 * and security are always listed; the other rows appear only when the caller passes their action.
 */
@Composable
fun SettingsHubScreen(
    onBack: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenAccount: (() -> Unit)? = null,
    onOpenNotifications: (() -> Unit)? = null,
    onOpenAppearance: (() -> Unit)? = null,
) {
    // The theme colors are read once, here, for the title.
    val colors = LocalErmColors.current
    // The page background is applied before the inset padding, so it extends under the status and
    // navigation bars. The scroll comes before the inner padding, so the padding scrolls with the
    // content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // A back button sits beside the page title.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            CanonicalBackButton(onClick = onBack)
            Text("Настройки", color = colors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        }
        // The whole app group, title included, is skipped when none of its three callbacks is
        // passed.
        if (onOpenAccount != null || onOpenNotifications != null || onOpenAppearance != null) {
            Section(title = "Приложение") {
                // listOfNotNull keeps the order account, notifications, appearance and drops
                // missing entries. Passing only appearance gives a single row.
                val rows = listOfNotNull(
                    onOpenAccount?.let { Triple(FlowIconKind.Account, "Аккаунт", it) },
                    onOpenNotifications?.let { Triple(FlowIconKind.Notifications, "Уведомления", it) },
                    onOpenAppearance?.let { Triple(FlowIconKind.Palette, "Внешний вид", it) },
                )
                // Each Triple is destructured into icon, title and callback. Dividers go only
                // between rows, so a single row has none.
                rows.forEachIndexed { index, (icon, title, onClick) ->
                    if (index > 0) GroupDivider()
                    // App rows pass an empty status, unlike the fixed rows below.
                    SettingsRow(icon = icon, title = title, status = "", onClick = onClick)
                }
            }
        }
        // Always shown, whatever callbacks are passed.
        Section(title = "Данные и безопасность") {
            SettingsRow(
                icon = FlowIconKind.Shield,
                title = "Безопасность",
                status = "Сессии и удаление аккаунта",
                onClick = onOpenSecurity,
            )
            // This divider separates the two fixed rows.
            GroupDivider()
            // The diagnostics row goes last in the page.
            SettingsRow(
                icon = FlowIconKind.Computer,
                title = "Диагностика",
                status = "Проверка связи и обратная связь",
                onClick = onOpenDiagnostics,
            )
        }
    }
}
