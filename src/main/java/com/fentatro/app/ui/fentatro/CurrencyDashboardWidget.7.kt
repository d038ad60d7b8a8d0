/*
 * Renders two currency widgets: a small round badge holding a currency symbol, and a converter
 * card whose fields, pickers and result row come from CurrencyConverterContent. Both read theme
 * colors from LocalErmColors and count a font scale above 1.3 as large text. The converter keeps
 * no state of its own, so the caller owns the amount text, chosen codes and result, and applies
 * changes through the callbacks.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun CurrencySymbolBadge(symbol: String, compact: Boolean) {
    val colors = LocalErmColors.current
    val density = LocalDensity.current
    // The comparison is strict, so a scale of exactly 1.3 still counts as normal text.
    val isLargeText = density.fontScale > 1.3f
    // Large text takes priority over compact, giving 42.dp whatever compact is; otherwise the
    // badge is 25.dp when compact and 29.dp when not.
    Box(
        modifier = Modifier
            .size(if (isLargeText) 42.dp else if (compact) 25.dp else 29.dp)
            .background(colors.accent.copy(alpha = 0.13f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The font size follows only compact, so under large text the badge grows but the symbol
        // does not.
        Text(
            text = symbol,
            color = colors.accentForeground,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )
    }
}

@Composable
internal fun CurrencyConverter(
    amountText: String,
    amountValid: Boolean,
    onAmountChange: (String) -> Unit,
    from: String,
    to: String,
    codes: List<String>,
    result: String?,
    compact: Boolean,
    dense: Boolean,
    onFromChange: (String) -> Unit,
    onToChange: (String) -> Unit,
    onSwap: () -> Unit
) {
    val colors = LocalErmColors.current
    val density = LocalDensity.current
    // This flag is computed once here and handed down, so the content uses the same large-text
    // threshold as the badge.
    val isLargeText = density.fontScale > 1.3f
    // The 0.045f fraction blends 4.5% of the accent color into surface2, giving the card a faint
    // accent tint.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = lerp(colors.surface2, colors.accent, 0.045f)
    ) {
        // Converter fields, currency pickers and result row inside the tinted surface.
        CurrencyConverterContent(
            dense, compact, isLargeText, amountText, amountValid, colors, onAmountChange, result,
            from, to, codes, onFromChange, onToChange, onSwap
        )
    }
}
