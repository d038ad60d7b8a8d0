/*
 * Compose building blocks for a currency dashboard: dropdown items that choose the primary
 * currency, a loading row with a spinner, and an error panel with a retry button. The caller owns
 * the dropdown's open/closed flag as a MutableState<Boolean>, and two plain helpers read and write
 * it. Choosing an item calls onSetPrimary, then closes the menu through that same state. The
 * loading and error views read their palette from LocalErmColors, while the item list receives its
 * colors as a parameter.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.LocalErmColors

// Dropdown content of the currency selector: one item per currency, the selected one in bold.
@Composable
internal fun ColumnScope.CurrencySelectorItems(
    chips: List<String>,
    displayCode: String,
    onSetPrimary: (String) -> Unit,
    expanded: MutableState<Boolean>,
    colors: ErmColors
) {
    // Items appear in chips order. A code listed twice in chips produces two items, and an empty
    // list renders nothing.
    chips.forEach { code ->
        DropdownMenuItem(
            text = {
                Text(
                    text = "${currencySymbol(code)}  $code",
                    color = colors.ink,
                    fontWeight = if (code == displayCode) FontWeight.Bold else FontWeight.Normal
                )
            },
            onClick = {
                onSetPrimary(code)
                setSelectorExpanded(expanded, false)
            },
            modifier = Modifier.semantics {
                // Reports selection to accessibility services to match the bold styling. Every
                // item whose code equals displayCode is marked selected, and none is marked if
                // displayCode is not in chips.
                selected = code == displayCode
            }
        )
    }
}

/**
 * This is not composable, but a read made through it during composition still subscribes the
 * caller to the state.
 */
internal fun isSelectorExpanded(
    expanded: MutableState<Boolean>
): Boolean {
    return expanded.value
}

@Composable
internal fun CurrencyLoadingState() {
    val colors = LocalErmColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface2, RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No progress value is passed, so the spinner is indeterminate.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            strokeWidth = 2.dp,
            color = colors.accentForeground
        )
        Text(
            text = "Получаю официальный курс…",
            color = colors.inkSoft,
            fontSize = 13.sp
        )
    }
}

/**
 * Writing the value recomposes any readers. The item onClick calls this after onSetPrimary, so the
 * new selection is reported before the menu closes.
 */
internal fun setSelectorExpanded(
    expanded: MutableState<Boolean>,
    value: Boolean
) {
    expanded.value = value
}

@Composable
internal fun CurrencyErrorState(
    message: String,
    onRefresh: () -> Unit
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.red.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Text(
            text = message,
            color = colors.inkSoft,
            fontSize = 13.sp,
            lineHeight = 18.sp
        )
        // The button only invokes onRefresh. Switching back to the loading state is up to the
        // caller.
        TextButton(onClick = onRefresh) { Text("Повторить") }
    }
}
