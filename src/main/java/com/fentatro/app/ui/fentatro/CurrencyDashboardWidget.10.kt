/*
 * Draws the face of a currency-swap button: a circle of the given diameter filled with the theme
 * accent colour, with a swap icon centred in it and tinted onPrimary.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.ErmColors

@Composable
internal fun CurrencySwapActionContent(diameter: Dp, colors: ErmColors, isVertical: Boolean, isCompact: Boolean) {
    // The size is set before the background, so the circle is exactly the diameter the caller
    // passes.
    Box(
        Modifier
            .size(diameter)
            .background(colors.accent, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // isVertical picks up-down arrows over left-right ones. Compact mode shrinks only the
        // icon, from 20 to 18 dp, not the circle. The Russian text is the screen-reader label.
        Icon(
            if (isVertical) Icons.Outlined.SwapVert else Icons.Outlined.SwapHoriz,
            contentDescription = "Поменять валюты местами",
            modifier = Modifier.size(if (isCompact) 18.dp else 20.dp),
            tint = colors.onPrimary,
        )
    }
}
