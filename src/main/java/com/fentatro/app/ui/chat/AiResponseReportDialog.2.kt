/*
 * Holds the slot contents of the AI-response report dialog: the comment field's label, a hint
 * saying the comment is optional, and a 14 sp semibold cancel label whose RowScope receiver fits a
 * button's content slot.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val CommentLabel: @Composable () -> Unit = { Text("Комментарий") }

internal val ReportOptionalHint: @Composable () -> Unit = {
    Text("Что стоит исправить? Необязательно")
}

internal val ReportCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
