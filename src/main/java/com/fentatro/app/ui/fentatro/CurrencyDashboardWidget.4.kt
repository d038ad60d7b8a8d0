/*
 * Draws two small pieces of a currency header: a tinted rounded tile holding an exchange icon, and
 * a status row with a colored dot followed by a short caption. Both read their colors from
 * LocalErmColors. The compact flag only picks smaller sizes.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CurrencyExchange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun CurrencyHeaderIcon(compact: Boolean) {
    val extra = LocalErmColors.current
    // One shape value is shared by the background and the border, so the fill and the 1dp outline
    // follow the same 15dp corners.
    val shape = RoundedCornerShape(15.dp)
    Box(
        modifier = Modifier
            .size(if (compact) 38.dp else 44.dp)
            .background(extra.accent.copy(alpha = 0.14f), shape)
            .border(1.dp, extra.accent.copy(alpha = 0.24f), shape),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = Icons.Outlined.CurrencyExchange,
            contentDescription = null,
            modifier = Modifier.size(if (compact) 20.dp else 23.dp),
            tint = extra.accentForeground
        )
    }
}

@Composable
internal fun CurrencyStatusLine(color: Color, text: String, compact: Boolean, modifier: Modifier = Modifier) {
    val extra = LocalErmColors.current
    // Allow a second line when the user has a large system font scale
    val largeFont = LocalDensity.current.fontScale > 1.3f
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = extra.inkSoft,
            fontSize = if (compact) 9.sp else 10.sp,
            maxLines = if (largeFont) 2 else 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
