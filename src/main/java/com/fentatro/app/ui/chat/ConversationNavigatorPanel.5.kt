/*
 * Draws a small icon button whose tinted icon sits in a fixed-size touch target, with a press
 * effect driven by the button's own interactions.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.confidentPress

// A composable icon button that wraps a tinted icon and reacts to presses with the theme's motion.
@Composable
internal fun NavigatorIconButton(vector: ImageVector, contentDescription: String, onClick: () -> Unit) {
    val colors = LocalErmColors.current
    // Remembered so the same source survives recomposition; the button and confidentPress share
    // it, so the effect sees exactly the button's presses.
    val interaction = remember { MutableInteractionSource() }
    IconButton(
        onClick = onClick,
        interactionSource = interaction,
        modifier = Modifier.size(48.dp).confidentPress(interaction),
    ) {
        // The 21 dp icon is centred inside the 48 dp button and tinted with the theme's inkSoft
        // colour.
        Icon(vector, contentDescription = contentDescription, tint = colors.inkSoft, modifier = Modifier.size(21.dp))
    }
}
