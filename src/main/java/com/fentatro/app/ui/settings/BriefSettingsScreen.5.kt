/*
 * Renders parts of a settings screen as Compose UI: a profession picker and a section that asks
 * for the report to be rebuilt right away. RegenerateSection wraps the rebuild controls in a
 * titled SettingsSection. The caller owns all state (the model, busy flag and note) and learns of
 * clicks only through the callbacks, so the UI changes only when the caller recomposes with new
 * values.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun RegenerateSection(
    busy: Boolean,
    note: String?,
    onClick: () -> Unit,
) {
    // The lambda calls a ColumnScope extension, so SettingsSection must give its content a
    // ColumnScope receiver.
    SettingsSection(
        title = "Свежий отчёт",
        content = {
            regenerateSectionContent(busy, note, onClick)
        },
    )
}

// Content of the profession section: one button per option, the selected one highlighted.
@Composable
internal fun ColumnScope.professionSectionContent(
    model: BriefSettingsModel,
    onSelect: (String) -> Unit,
) {
    Text("Профессия", color = LocalErmColors.current.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each button takes weight(1f), so the options share the row evenly; with three options,
        // each gets a third of the width left after the 8dp gaps.
        ProfessionOptions.forEach { option ->
            val selected = model.profession == option.id
            Button(
                onClick = { onSelect(option.id) },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) LocalErmColors.current.primary else LocalErmColors.current.chip,
                    contentColor = if (selected) LocalErmColors.current.onPrimary else LocalErmColors.current.ink,
                ),
            ) {
                Text(option.label, fontSize = 12.sp)
            }
        }
    }
}

@Composable
internal fun ColumnScope.regenerateSectionContent(
    busy: Boolean,
    note: String?,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
        colors = ButtonDefaults.buttonColors(
            containerColor = LocalErmColors.current.primary,
            contentColor = LocalErmColors.current.onPrimary,
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp).padding(end = 2.dp),
                color = LocalErmColors.current.onPrimary,
                strokeWidth = 2.dp,
            )
            Text("Собираю свежий отчёт…")
        } else {
            Text("Обновить отчёт сейчас", fontWeight = FontWeight.SemiBold)
        }
    }
    // A null note falls back to the default explanation, and any non-null note replaces it.
    Text(
        note ?: "Пересобирает регулярный отчёт прямо сейчас, не дожидаясь следующего push. Используй после изменения тем.",
        color = LocalErmColors.current.inkMute,
        fontSize = 12.sp,
    )
}
