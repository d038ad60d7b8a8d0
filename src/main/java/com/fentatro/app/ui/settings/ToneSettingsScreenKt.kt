/*
 * Renders a tone preset as a card that behaves like one radio button in a group: the caller
 * supplies selected and enabled and handles onClick, while the card only reflects that state.
 * Selection changes the surface color, outline, elevation, icon tile strength and the check
 * circle, and enabled controls both clickability and dimming.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

// Draws one selectable tone preset tile with its icon, check mark, title and subtitle.
@Composable
internal fun PresetCard(
    option: TonePresetOption,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = LocalErmColors.current
    // Shared by the surface modifier and the clip, so the drawn outline and the touch area follow
    // the same 19dp corners.
    val shape = RoundedCornerShape(19.dp)

    // Modifier order matters here. The clip comes after the surface, so the surface is drawn
    // unclipped. It comes before selectable, so the press indication stays inside the rounded
    // shape. Padding comes last, so the whole card, padding included, is the touch target.
    Column(
        modifier = modifier
            .heightIn(min = 142.dp)
            .softNeumorphicSurface(
                color = if (selected) colors.accentSoft else colors.paper,
                outlineColor = if (selected) colors.accent.copy(alpha = 0.68f) else colors.paper,
                shape = shape,
                elevation = if (selected) 7.dp else 5.dp
            )
            .clip(shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onClick
            )
            .semantics {
                // Screen readers speak this state label alongside the RadioButton role set above.
                // It tracks only selected, not enabled.
                stateDescription = if (selected) "Выбран" else "Не выбран"
            }
            .alpha(if (enabled) 1f else 0.66f)
            .padding(13.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fill and border alpha rise from 0.10 and 0.16 to 0.17 and 0.30 when selected, so the
            // tile strengthens together with the card.
            FlowIconTile(
                kind = option.icon,
                size = 38.dp,
                iconSize = 18.dp,
                cornerRadius = 11.dp,
                tint = colors.accentForeground,
                background = colors.accent.copy(alpha = if (selected) 0.17f else 0.10f),
                border = colors.accent.copy(alpha = if (selected) 0.30f else 0.16f)
            )
            // Takes all leftover row width, which pushes the check circle to the right edge,
            // opposite the icon tile.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(23.dp)
                    .background(
                        color = if (selected) {
                            colors.accent
                        } else {
                            colors.bg.copy(alpha = 0.24f)
                        },
                        shape = CircleShape
                    )
                    .border(
                        1.dp,
                        if (selected) colors.accent else colors.line,
                        CircleShape
                    ),
                contentAlignment = Alignment.Center
            ) {
                // An unselected circle stays empty and shows only its faint fill and its
                // line-colored border.
                if (selected) {
                    FlowLineIcon(
                        kind = FlowIconKind.Check,
                        color = colors.onPrimary,
                        modifier = Modifier.size(12.dp)
                    )
                }
            }
        }

        Text(
            text = option.title,
            color = colors.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // Four lines at a 15sp line height come to 60sp. At default font scale the 60dp minimum
        // therefore equals a full subtitle, so cards with short subtitles stay about as tall as
        // the rest. Text longer than four lines ends with an ellipsis.
        Text(
            text = option.subtitle,
            modifier = Modifier.heightIn(min = 60.dp),
            color = colors.inkSoft,
            fontSize = 11.sp,
            lineHeight = 15.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4
        )
    }
}
