/*
 * Builds two themed pieces for settings screens: a labeled multi-line text field for tone values
 * and a titled section wrapper. The text field is controlled, so it shows the caller's value and
 * only reports edits, each first passed through limitToneCustomField. The caller must store that
 * result for typing to appear. Both take their colors from LocalErmColors.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
internal fun ToneTextField(
    label: String,
    placeholder: String,
    value: String,
    onValueChange: (String) -> Unit,
    readOnly: Boolean
) {
    val colors = LocalErmColors.current
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Text(
            text = label,
            color = colors.inkSoft,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        // The counter text uses the current value's toneCustomFieldLength, not its raw character
        // count. For example, a value measuring 500 shows "500/600", while one measuring 479 shows
        // nothing.
        OutlinedTextField(
            value = value,
            onValueChange = { onValueChange(it.limitToneCustomField()) },
            readOnly = readOnly,
            placeholder = { Text(placeholder) },
            // The length counter only appears once the text nears the limit.
            supportingText = if (value.toneCustomFieldLength() >= 480) {
                { Text("${value.toneCustomFieldLength()}/600", color = colors.inkMute, fontSize = 11.sp) }
            } else {
                // Passing null rather than an empty lambda leaves out the supporting slot
                // entirely, so short values get no extra space below the field.
                null
            },
            maxLines = 3,
            minLines = 1,
            shape = RoundedCornerShape(16.dp),
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedContainerColor = colors.paper.copy(alpha = 0.45f),
                unfocusedContainerColor = colors.paper.copy(alpha = 0.45f),
                cursorColor = colors.accentForeground,
                focusedBorderColor = colors.accent,
                unfocusedBorderColor = colors.line,
                focusedPlaceholderColor = colors.inkMute,
                unfocusedPlaceholderColor = colors.inkMute
            )
        )
    }
}

@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalErmColors.current
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        Text(
            title,
            color = colors.inkMute,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 4.dp)
        )
        // The content lambda is handed to SettingsCard unchanged, so the caller's children are
        // placed by the card rather than by this column.
        SettingsCard(content)
    }
}
