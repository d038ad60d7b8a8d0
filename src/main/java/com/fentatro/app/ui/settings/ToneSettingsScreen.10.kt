/*
 * Builds the pieces of the tone settings section: a muted section heading and a grid of selectable
 * tone presets. The grid reads its available width and the user's font scale to pick one or two
 * columns, splits the presets into rows of that size, and draws one card per preset. A card is
 * marked selected when its id equals selectedId. A click reports that preset's id through
 * onSelect, so the caller holds the selection.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * CustomPreset is appended after the standard presets, so it is always placed last in the grid.
 */
private val AllTonePresetOptions = TonePresetOptions + CustomPreset

private fun SemanticsPropertyReceiver.previewSemantics(
    styleName: String,
    copy: TonePreviewCopy,
) {
    // Polite mode lets screen readers announce a changed preview once current speech ends, without
    // cutting it off.
    liveRegion = LiveRegionMode.Polite
    contentDescription =
        "Предпросмотр стиля $styleName. " +
            "Вопрос пользователя: ${copy.question}. " +
            "Ответ Ермолая: ${copy.answer}"
}

@Composable
internal fun ToneSectionTitle(
    title: String,
) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = LocalErmColors.current.inkMute,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
internal fun TonePresetGrid(
    selectedId: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxWidth().selectableGroup()) {
        val fontScale = LocalDensity.current.fontScale
        // Two columns only when there is room and the text is not scaled up too much
        val columns =
            if (maxWidth >= 300.dp && fontScale < 1.3f) {
                2
            } else {
                1
            }

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            AllTonePresetOptions.chunked(columns).forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { option ->
                        val isSelected = selectedId == option.id
                        PresetCard(
                            option = option,
                            selected = isSelected,
                            enabled = enabled,
                            onClick = remember(onSelect, option) { { onSelect(option.id) } },
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // Pads a short last row with weighted spacers so its cards keep full-row
                    // width. For example, 5 options in 2 columns leave one card, so one spacer is
                    // added.
                    repeat(columns - row.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
