/*
 * Two Compose sections for the brief settings screen: one edits a list of free-form themes, the
 * other picks a profession template. Neither section stores the themes or the selection. Each
 * draws what the caller passes in and reports changes through callbacks, so the screen only
 * changes once the caller updates that state. The only local state is the text typed for a new
 * theme.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun ThemesSection(
    themes: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit
) {
    // Kept with remember, so the typed text survives recomposition but is rebuilt from an empty
    // string when the composable leaves and re-enters composition.
    var draft by remember { mutableStateOf("") }
    SettingsSection("Свободные темы") {
        if (themes.isEmpty()) {
            Text("Нет тем", color = LocalErmColors.current.inkMute, fontSize = 13.sp)
        } else {
            themes.forEach { theme ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(theme, modifier = Modifier.weight(1f), color = LocalErmColors.current.ink, fontSize = 14.sp)
                    // Keyed on both onRemove and theme, so each row keeps the same click lambda
                    // while both stay equal, and gets a fresh one when either changes.
                    val onRemoveTheme = remember(onRemove, theme) { { onRemove(theme) } }
                    TextButton(onClick = onRemoveTheme) { Text("Убрать") }
                }
            }
        }
        Text(
            text = "Свободные темы которые Ермолай учтёт в регулярном отчёте. Например: AI, инвестиции, климат.",
            color = LocalErmColors.current.inkMute,
            fontSize = 12.sp
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Новая тема") },
                colors = textFieldColors()
            )
            // Enabled only when the trimmed draft is non-empty, so "   " keeps it disabled. onAdd
            // still receives the untrimmed text: " AI " is passed as " AI ". Any trimming or
            // duplicate check is up to the caller. The draft is cleared only after onAdd returns.
            Button(
                onClick = {
                    onAdd(draft)
                    draft = ""
                },
                enabled = draft.trim().isNotEmpty(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LocalErmColors.current.primary,
                    contentColor = LocalErmColors.current.onPrimary
                )
            ) { Text("Добавить") }
        }
    }
}

@Composable
internal fun ProfessionSection(
    model: BriefSettingsModel,
    onSelect: (String) -> Unit
) {
    SettingsSection("Шаблон") {
        // ProfileProfessionOptions is read directly rather than passed in, so every caller shows
        // the same choices.
        if (ProfileProfessionOptions.isEmpty()) {
            Text("ИИ-шаблоны недоступны", color = LocalErmColors.current.inkMute, fontSize = 13.sp)
        } else {
            ProfileProfessionOptions.forEach { profession ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onSelect(profession.id) }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    RadioButton(
                        selected = profession.id == model.profession,
                        onClick = { onSelect(profession.id) }
                    )
                    Column(Modifier.padding(start = 6.dp)) {
                        Text(profession.label, color = LocalErmColors.current.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(profession.description, color = LocalErmColors.current.inkMute, fontSize = 12.sp)
                    }
                }
            }
            // Shows the label of the selected option, or empty text when model.profession matches
            // no option's id.
            Text(ProfileProfessionOptions.firstOrNull { it.id == model.profession }?.label.orEmpty(), color = LocalErmColors.current.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
