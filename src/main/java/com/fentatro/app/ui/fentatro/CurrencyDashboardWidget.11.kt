/*
 * Renders a compact or regular currency field that shows a label over the selected code, prefixed
 * by currencySymbol, and opens a dropdown of codes when tapped. The open state lives inside the
 * composable, while the selected value stays with the caller through value and onSelect.
 */
package com.fentatro.app.ui.fentatro

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

// Labelled currency picker: a tappable surface showing the selected code
// that opens a dropdown of the available currency codes.
@Composable
internal fun CurrencySelector(
    label: String,
    value: String,
    options: List<String>,
    onSelect: (String) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalErmColors.current
    // rememberSaveable keeps the menu's open or closed state across recreation. Tapping the field
    // only sets it to true, and dismissing or picking an item sets it back to false.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The Box holds both the field and the menu, so the DropdownMenu is positioned relative to the
    // field.
    Box(modifier = modifier) {
        // The semantics merge label and value into one spoken description, such as "From: EUR".
        // heightIn keeps the tap target at least 48dp tall, even in compact mode.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "$label: $value" }
                .clickable { expanded = true },
            shape = RoundedCornerShape(14.dp),
            color = colors.paper.copy(alpha = 0.78f),
        ) {
            // Compact mode trims only the start, top and bottom padding, giving 9, 7, 5 and 7 dp,
            // while the end padding stays at 5dp beside the icon.
            Row(
                modifier = Modifier
                    .padding(
                        start = if (compact) 9.dp else 11.dp,
                        top = if (compact) 7.dp else 10.dp,
                        end = 5.dp,
                        bottom = if (compact) 7.dp else 10.dp,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the text column all the width the icon does not use, so long
                // labels are ellipsized instead of pushing the arrow out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    Text(
                        label,
                        color = colors.inkSoft,
                        fontSize = if (compact) 8.sp else 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The selected code uses the same symbol-then-code format as the menu items.
                    Text(
                        "${currencySymbol(value)} $value",
                        color = colors.ink,
                        fontSize = if (compact) 12.sp else 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // This icon has no description of its own because the surface's semantics already
                // describe the control.
                Icon(
                    Icons.Outlined.ArrowDropDown,
                    contentDescription = null,
                    tint = colors.inkMute,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            containerColor = colors.paper,
        ) {
            // Each option becomes one row, so an empty list gives an empty menu. A pick closes the
            // menu first and then reports the code, and the shown value changes only when the
            // caller passes a new value.
            options.forEach { code ->
                DropdownMenuItem(
                    text = { Text("${currencySymbol(code)} $code", color = colors.ink) },
                    onClick = {
                        expanded = false
                        onSelect(code)
                    },
                )
            }
        }
    }
}
