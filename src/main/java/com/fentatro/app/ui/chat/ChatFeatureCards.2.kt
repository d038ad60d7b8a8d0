/*
 * Holds two private RowScope button bodies: one lays out an 18 dp copy icon, a 7 dp spacer and a
 * bold copy-answer label in a row, and the other is only a bold start-learning label.
 */
package com.fentatro.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver lets this lambda be passed directly as a Button's content, whose children
 * sit side by side.
 */
private val CopyAnswerButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Outlined.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(7.dp))
    Text("Скопировать ответ", fontWeight = FontWeight.Bold)
}

private val StartLearningButtonContent: @Composable RowScope.() -> Unit = {
    Text("Начать обучение", fontWeight = FontWeight.Bold)
}
