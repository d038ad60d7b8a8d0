package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// Notice shown when the displayed rates are stale; falls back to a default text when no reason is given.
@Composable
internal fun CurrencyStaleNotice(staleReason: String?) {
    // Colours come from the LocalErmColors composition local, so the notice follows the current
    // theme.
    val colors = LocalErmColors.current
    // A blank or whitespace-only reason counts as no reason, so the default text is shown then
    // too. The background is the accent colour at 8% alpha, behind accentForeground text.
    Text(
        text = staleReason?.takeIf { it.isNotBlank() } ?: "Сеть недоступна — показан последний сохранённый курс.",
        modifier = Modifier.fillMaxWidth().background(colors.accent.copy(alpha = 0.08f), RoundedCornerShape(13.dp)).padding(horizontal = 10.dp, vertical = 8.dp),
        color = colors.accentForeground,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )
}

// Characters allowed in the amount input: digits, regular and non-breaking spaces, separators and plus.
internal fun isCurrencyInputCharacter(char: Char): Boolean =
    char.isDigit() || char == ' ' || char == '\u00A0' || char == '\u202F' || char == ',' || char == '.' || char == '+'
