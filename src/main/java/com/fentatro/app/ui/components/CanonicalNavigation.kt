package com.fentatro.app.ui.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.confidentPress

/**
 * The shared back-navigation button: a 48dp touch target carrying the RTL-correct
 * AutoMirrored arrow, pressed with the shared [confidentPress] affordance so back
 * feels part of the same interaction language as the rest of the app.
 */
@Composable
fun CanonicalBackButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentDescription: String = "Назад",
    tint: Color = LocalErmColors.current.ink,
) {
    // Shared by IconButton and confidentPress so the press effect follows this button's own
    // presses; remember keeps it, and any press in progress, across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // The enabled flag also goes to confidentPress, so a disabled button shows no press effect.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        interactionSource = interactionSource,
        modifier = modifier
            .size(48.dp)
            .confidentPress(interactionSource, enabled),
    ) {
        // A fixed 24dp glyph sits centred in the 48dp touch target.
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = contentDescription,
            tint = tint,
            modifier = Modifier.size(24.dp),
        )
    }
}
