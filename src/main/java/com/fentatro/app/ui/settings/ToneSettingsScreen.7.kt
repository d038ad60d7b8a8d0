/*
 * Draws one voice option in a settings list, as a row that is selected by tapping anywhere on it
 * and a separate button that starts a preview. The row holds no state of its own: the caller
 * supplies selected, enabled and playing and receives taps through onSelect and onPlay, so the row
 * changes only when the caller recomposes it with new values. Colors come from LocalErmColors, so
 * the row must be composed where that local has a value.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors

// A voice choice row with a radio-style marker, a title and subtitle, and a play or listen button.
@Composable
internal fun VoiceChoiceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    playing: Boolean,
    onSelect: () -> Unit,
    onPlay: () -> Unit
) {
    val colors = LocalErmColors.current
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here: clip comes after background and border and before selectable,
    // so the ripple stays inside the rounded shape. Padding comes last, so the tappable area
    // includes the padding. Alpha dims the whole row, children included, when it is disabled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) colors.accentSoft.copy(alpha = 0.72f) else colors.surface2.copy(alpha = 0.52f),
                shape
            )
            .border(1.dp, if (selected) colors.accent.copy(alpha = 0.5f) else colors.line, shape)
            .clip(shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect
            )
            .semantics {
                // This replaces the default selection announcement with Russian text for
                // "selected" and "not selected".
                stateDescription = if (selected) "Выбран" else "Не выбран"
            }
            .alpha(if (enabled) 1f else 0.66f)
            .padding(start = 13.dp, top = 8.dp, end = 5.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Индикатор выбора с галочкой.
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(if (selected) colors.accent else colors.bg.copy(alpha = 0.22f), CircleShape)
                .border(1.dp, if (selected) colors.accent else colors.line, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The check icon is drawn only when selected; otherwise the circle stays empty.
            if (selected) {
                FlowLineIcon(FlowIconKind.Check, colors.onPrimary, Modifier.size(11.dp))
            }
        }
        // weight(1f) gives the text column all width left over by the fixed-size marker and
        // button. Long subtitles are cut to two lines with an ellipsis.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, color = colors.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(
                subtitle,
                color = colors.inkMute,
                fontSize = 10.sp,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
        }
        // heightIn keeps a touch target at least 48 dp tall. The button is disabled while playing,
        // so onPlay cannot fire again until the caller clears playing, and it is also disabled
        // whenever the whole row is.
        TextButton(
            onClick = onPlay,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    // The description includes the title, so a screen reader can tell apart the
                    // listen buttons of different rows.
                    contentDescription = if (playing) "Воспроизводится $title" else "Прослушать $title"
                },
            enabled = enabled && !playing
        ) {
            // While playing is true, a spinner replaces the label and stays until the caller sets
            // playing back to false.
            if (playing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(17.dp),
                    color = colors.accentForeground,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    "Слушать",
                    color = colors.accentForeground,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
