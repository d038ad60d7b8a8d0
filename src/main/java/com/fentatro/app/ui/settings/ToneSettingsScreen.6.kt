/*
 * Renders, inside a caller's Column, the voice-picker section: a header, one choice row per voice
 * option, an optional loading row, an optional error row and a closing note. Everything shown is
 * read from FentatroVoiceSettingsUiState, with the chosen name passed in separately as
 * selectedName. Taps go out through onSelect, onPreview and onRetry, each option callback carrying
 * that option's name, so the caller owns selection and preview playback. As a ColumnScope
 * extension it must be called from within a Column, whose arrangement stacks these children.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.ErmColors

// Voice picker card content: header, the list of voice options, and the loading and error states.
@Composable
private fun ColumnScope.VoicePickerContent(
    state: FentatroVoiceSettingsUiState,
    colors: ErmColors,
    selectedName: String?,
    onSelect: (String) -> Unit,
    onPreview: (String) -> Unit,
    onRetry: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlowIconTile(
            kind = FlowIconKind.Mic,
            size = 40.dp,
            cornerRadius = 12.dp,
            iconSize = 19.dp,
            tint = colors.accentForeground,
            background = colors.accent.copy(alpha = 0.12f),
            border = colors.accent.copy(alpha = 0.20f),
        )
        // weight(1f) gives the text column the width left after the 40dp tile and the 11dp gap, so
        // a long subtitle wraps instead of pushing the row wider.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                "Как звучат ответы",
                color = colors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Выберите русский голос, установленный в Android",
                color = colors.inkMute,
                fontSize = 11.sp,
                lineHeight = 15.sp,
            )
        }
    }

    // selectableGroup tells accessibility services that the rows below form one set of mutually
    // exclusive choices.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A row is marked selected only when its name equals selectedName, so a null selectedName
        // leaves every row unselected. Rows stay disabled while selectionLoaded is false. The
        // playing flag is set on whichever rows match previewingSelection.
        state.options.forEach { option ->
            VoiceChoiceRow(
                title = option.title,
                subtitle = option.description,
                selected = selectedName == option.name,
                enabled = state.selectionLoaded,
                playing = state.previewingSelection == option.name,
                onSelect = { onSelect(option.name) },
                onPlay = { onPreview(option.name) },
            )
        }
    }

    // The loading row and the error row are checked independently, so both can appear at once.
    if (state.loading) {
        // The polite live region announces this row once current speech ends. The
        // contentDescription replaces the visible text as what a screen reader reads.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics(mergeDescendants = false) {
                    liveRegion = LiveRegionMode.Polite
                    contentDescription = "Ищу доступные голоса Android"
                },
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = colors.accentForeground,
                strokeWidth = 2.dp,
            )
            Text(
                "Ищу доступные голоса…",
                color = colors.inkMute,
                fontSize = 12.sp,
            )
        }
    }

    // A null error hides this whole row.
    state.error?.let { error ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = error,
                modifier = Modifier
                    .weight(1f)
                    .semantics(mergeDescendants = false) {
                        // The assertive live region has a screen reader announce a new error right
                        // away, interrupting current speech.
                        liveRegion = LiveRegionMode.Assertive
                    },
                color = colors.inkSoft,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
            // Retry appears only when loading has finished and no options exist. For example,
            // loading false with an empty list and an error shows the button, while the same error
            // with two options listed shows only the message.
            if (!state.loading && state.options.isEmpty()) {
                // heightIn(min = 48.dp) keeps the touch target at least 48dp tall even though the
                // text is small.
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                Text("Обновить", color = colors.accentForeground, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }

    // This note is always shown, whatever the loading or error state.
    Text(
        "Выбор хранится на этом устройстве. В приватном режиме Ермолай использует доступный голос без интернета.",
        color = colors.inkMute,
        fontSize = 11.sp,
        lineHeight = 16.sp,
    )
}
