package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * RowScope receiver fits a Button content slot. Bold text with no icon.
 */
private val ReplaceButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Заменить", fontWeight = FontWeight.Bold)
}
