/*
 * Renders a tappable quick-access tile as a column on a rounded card surface, with a minimum
 * height and a slight press-scale effect. One remembered interaction source feeds both the press
 * effect and the click handling, so both respond to the same touch. Inside, the tile stacks an
 * icon tile, a title and a subtitle, each held to one line.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.confidentPress
import com.fentatro.app.ui.theme.softNeumorphicSurface

// Draws one tappable tile with an icon, a title and a subtitle.
@Composable
internal fun QuickAccessTile(
    kind: FlowIconKind,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    // The same shape is used for the surface and the clip, so the click indication and the content
    // stay inside the 18dp rounded corners.
    val shape = RoundedCornerShape(18.dp)
    // The source is remembered so it survives recomposition. It is passed to both confidentPress
    // and clickable, so the press scale follows the presses that clickable reports.
    val interactionSource = remember { MutableInteractionSource() }
    // The caller's modifier is applied first. Padding comes last, so the 12dp inset sits inside
    // the surface and the clickable area rather than around them.
    Column(
        modifier = modifier
            .heightIn(min = 122.dp)
            .confidentPress(interactionSource, pressedScale = 0.985f)
            .softNeumorphicSurface(
                color = colors.card,
                outlineColor = colors.line,
                shape = shape,
                elevation = 8.dp,
            )
            .clip(shape)
            .clickable(interactionSource = interactionSource, indication = LocalIndication.current, onClick = onClick)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The border is the theme's primary colour at 20% alpha. The background is built by
        // moreIconTileBackground from the primary and card colours.
        FlowIconTile(
            kind = kind,
            size = 38.dp,
            cornerRadius = 11.dp,
            iconSize = 19.dp,
            tint = LocalErmColors.current.accentIcon,
            background = moreIconTileBackground(LocalErmColors.current.primary, LocalErmColors.current.card),
            border = LocalErmColors.current.primary.copy(alpha = 0.20f),
        )
        // With one line and an ellipsis, a long title cannot push the tile taller than its content
        // needs.
        Text(
            text = title,
            color = LocalErmColors.current.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The subtitle uses the muted ink colour and a smaller 11sp size so it reads as secondary
        // to the title.
        Text(
            text = subtitle,
            color = LocalErmColors.current.inkMute,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
