/*
 * Defines label and icon slot lambdas for a chat bubble's actions: copy, star, edit in a new
 * branch, another answer in a new branch, and report. Each label is a Text with Medium weight.
 * Each icon is an outlined Material icon with a null contentDescription, which marks it as
 * decorative for accessibility services. As top-level values, the same lambda instances are passed
 * on every composition, so no new lambda is built per call.
 */
package com.fentatro.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val CopyLabel: @Composable () -> Unit = {
    Text("Копировать", fontWeight = FontWeight.Medium)
}

internal val CopyIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.ContentCopy, contentDescription = null)
}

internal val StarIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Star, contentDescription = null)
}

internal val EditInNewBranchLabel: @Composable () -> Unit = {
    Text("Изменить в новой ветке", fontWeight = FontWeight.Medium)
}

internal val EditIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = null)
}

internal val OtherAnswerInNewBranchLabel: @Composable () -> Unit = {
    Text("Другой ответ в новой ветке", fontWeight = FontWeight.Medium)
}

internal val RefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Refresh, contentDescription = null)
}

internal val ComplainLabel: @Composable () -> Unit = {
    Text("Пожаловаться", fontWeight = FontWeight.Medium)
}

internal val ReportIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Report, contentDescription = null)
}
