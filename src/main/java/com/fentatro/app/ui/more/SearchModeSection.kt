/*
 * Draws the search and reasoning choice as a radio group inside a Section, one row for each entry
 * of SearchModePresentations, in list order. The checked row follows state.displayedMode. A tap
 * only reports the mode through onSelect; the caller applies it and returns the new state. All
 * rows stop taking taps while the state is loading or saving. An error message, when present, adds
 * a row with a retry button under the choices.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.settings.SearchModeSetting
import com.fentatro.app.ui.settings.SearchModeSettingsUiState
import com.fentatro.app.ui.theme.LocalErmColors

/** The modes in the order they are offered, each with its title and subtitle. */
internal val SearchModePresentations = listOf(
    SearchModePresentation(SearchModeSetting.Auto, "Авто", "Ермолай сам решает, когда искать и рассуждать"),
    SearchModePresentation(SearchModeSetting.Thorough, "Тщательно", "Больше источников и рассуждений, ответ дольше"),
    SearchModePresentation(SearchModeSetting.Fast, "Быстро", "Короткий поиск и быстрый ответ"),
)

/**
 * The search mode group of the More tab: one radio row per mode, the pending choice shown over the
 * stored one, and the view model's error with a retry that loads the mode again.
 */
@Composable
internal fun SearchModeSection(
    state: SearchModeSettingsUiState,
    onSelect: (SearchModeSetting) -> Unit,
    onRetry: () -> Unit,
) {
    val colors = LocalErmColors.current
    Section(title = "Поиск и рассуждение") {
        // A divider goes between rows, never before the first one.
        SearchModePresentations.forEachIndexed { index, presentation ->
            if (index > 0) GroupDivider()
            // When displayedMode matches no presentation, no row is checked.
            val selected = state.displayedMode == presentation.mode
            // selectable makes the whole row the tap target and reports it to accessibility as a
            // radio button. It is disabled while loading or saving, so no second choice can be
            // sent while one is in progress.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .selectable(
                        selected = selected,
                        enabled = !state.loading && !state.saving,
                        role = Role.RadioButton,
                        onClick = { onSelect(presentation.mode) },
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A null onClick leaves taps to the row, so the button takes no separate focus or
                // clicks.
                RadioButton(selected = selected, onClick = null)
                // The weight gives the text column the width left after the radio button.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The title and subtitle come straight from the presentation entry.
                    Text(presentation.title, color = colors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(presentation.subtitle, color = colors.inkMute, fontSize = 12.sp, lineHeight = 16.sp)
                }
            }
        }
        // The error row and its divider appear only while errorMessage is non-null.
        state.errorMessage?.let { message ->
            GroupDivider()
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight keeps the message from pushing the retry button out of the row.
                Text(message, color = colors.red, fontSize = 12.sp, modifier = Modifier.weight(1f))
                // Retry only calls the callback. Clearing the message is left to the state that
                // comes back.
                TextButton(onClick = onRetry) { Text("Повторить") }
            }
        }
    }
}
