/*
 * Renders a currency dashboard's refresh control. A circular backdrop, sized by the small and
 * medium flags, holds either a progress spinner while loading or a refresh icon button that calls
 * onClick. Both states sit in a 48 dp outer box, so switching between them does not shift the
 * surrounding layout.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun CurrencyRefreshAction(
    isLoading: Boolean,
    isMedium: Boolean,
    isSmall: Boolean,
    onClick: () -> Unit
) {
    val colors = LocalErmColors.current
    // isSmall is checked first, so when both flags are true the circle is 34 dp, and with neither
    // flag it is 40 dp.
    val actionBox = when {
        isSmall -> 34.dp
        isMedium -> 36.dp
        else -> 40.dp
    }

    // While loading, a plain Box takes the IconButton's place, so there is no click handler and
    // taps never reach onClick.
    if (isLoading) {
        Box(
            modifier = Modifier.size(48.dp),
            contentAlignment = Alignment.Center
        ) {
            // This is the same 82%-opaque surface2 circle as the idle state, so only the inner
            // content changes.
            Box(
                modifier = Modifier
                    .size(actionBox)
                    .background(colors.surface2.copy(alpha = 0.82f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = colors.accentForeground,
                    strokeWidth = 2.dp
                )
            }
        }
    } else {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(48.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(actionBox)
                    .background(colors.surface2.copy(alpha = 0.82f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.Refresh,
                    contentDescription = "Обновить курсы валют",
                    modifier = Modifier.size(19.dp),
                    tint = colors.inkSoft
                )
            }
        }
    }
}
