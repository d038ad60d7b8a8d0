/*
 * Renders a reusable settings row for the More screen. Its press feedback, tap handling, arrow and
 * colours all follow two inputs: whether onClick is present, and which icon tint is passed.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.confidentPress

/**
 * Draws one tappable settings row with an icon tile, a title and status line,
 * and a trailing arrow when the row has a click action.
 */
@Composable
fun SettingsRow(
    icon: FlowIconKind,
    title: String,
    status: String,
    modifier: Modifier = Modifier,
    iconTint: Color = LocalErmColors.current.accentIcon,
    enabled: Boolean = true,
    onClick: (() -> Unit)?,
) {
    // One remembered interaction source feeds both confidentPress and clickable, so the press
    // effect and the indication respond to the same touches across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val colors = LocalErmColors.current
    // The default accentIcon tint is swapped for the theme primary when building the tile
    // background and border. Any other tint, for example colors.red, is used directly for both.
    val accent = if (iconTint == colors.accentIcon) colors.primary else iconTint
    // The row is interactive only when enabled is true and onClick is non-null. Clipping comes
    // before clickable so the indication is drawn inside the 18dp rounded shape. Padding comes
    // after clickable, so the padded area is part of the touch target.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 76.dp)
            .confidentPress(interaction, enabled = enabled && onClick != null, pressedScale = 0.988f)
            .clip(RoundedCornerShape(18.dp))
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = enabled && onClick != null,
                onClick = { onClick?.invoke() },
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        FlowIconTile(
            kind = icon,
            size = 40.dp,
            iconSize = 20.dp,
            cornerRadius = 11.dp,
            background = moreIconTileBackground(accent, colors.paper),
            tint = iconTint,
            border = accent.copy(alpha = 0.2f),
        )
        // The weight takes all remaining width, so long text ellipsizes instead of pushing the
        // arrow off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // A disabled row uses inkMute. An enabled row tinted exactly colors.red shows a red
            // title. Every other enabled row uses ink.
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = if (enabled) if (iconTint == colors.red) iconTint else colors.ink else colors.inkMute, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(status, fontSize = 12.sp, color = colors.inkMute, lineHeight = 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        // The arrow depends only on onClick, so a disabled row with a handler still shows it.
        if (onClick != null) {
            Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, Modifier.size(20.dp), tint = colors.inkDim)
        }
    }
}
