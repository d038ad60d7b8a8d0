/*
 * Provides a time-entry field that keeps a local draft and only reports complete 24-hour HH:mm
 * values to its caller, plus a two-line row showing a source name and detail. The draft follows
 * the caller's value and reverts to it on blur when invalid.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors
import java.util.Locale

@Composable
internal fun TimeField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // Keyed on value so the draft is rebuilt whenever the caller passes a different accepted time.
    var text by remember(value) { mutableStateOf(value) }
    // Errors show only at five characters, so partial input such as "07:3" is not flagged while
    // "24:00" is.
    val isError = text.length == 5 && !isValidBriefTime(text)
    OutlinedTextField(
        value = text,
        onValueChange = { next ->
            if (next.length <= 5 && next.all { it.isDigit() || it == ':' }) {
                text = next
                // The caller only hears complete valid times; partial drafts stay local.
                if (isValidBriefTime(next)) onValueChange(next)
            }
        },
        modifier = Modifier
            .width(112.dp)
            .onFocusChanged { focus ->
                // Restore the last accepted value when leaving the field with an invalid entry.
                if (!focus.isFocused && !isValidBriefTime(text)) text = value
            },
        singleLine = true,
        placeholder = { Text("07:30") },
        supportingText = if (isError) {
            { Text("24h · HH:mm") }
        } else {
            null
        },
        isError = isError,
        colors = textFieldColors(),
    )
}

/**
 * Requires a two-digit hour 00–23 and minute 00–59, so "7:30" fails without its leading zero.
 */
fun isValidBriefTime(value: String): Boolean =
    value.matches(Regex("^(?:[01]\\d|2[0-3]):[0-5]\\d$"))

@Composable
fun SourceRow(
    name: String,
    detail: String,
) {
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = name,
            color = colors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // The detail line uses the muted ink colour at a smaller size below the name.
        Text(text = detail, color = colors.inkMute, fontSize = 12.sp)
    }
}

