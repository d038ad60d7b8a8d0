/*
 * Fixed Russian-language pieces of the memory screen UI, stored as top-level composable lambdas.
 * They cover the delete-fact and revoke-link dialogs, the dialog explaining how memory works, the
 * search field, and the edit, delete, copy and share action icons. Each val holds a single lambda
 * instance that is reused wherever it is passed. None of them take parameters or hold state, and
 * colours come from the current theme.
 */
package com.fentatro.app.ui.memory

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Lambdas with a RowScope receiver fit button content slots. The plain ones fit dialog title and
 * text slots or icon slots.
 */
internal val textButtonDelete: @Composable RowScope.() -> Unit = { Text("Удалить") }

internal val cancelTextButton: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val deleteConfirmText: @Composable () -> Unit = { Text("Удалить факт?") }

internal val deleteWarningText: @Composable () -> Unit = { Text("Это действие нельзя отменить.") }

internal val revokeLinkQuestion: @Composable () -> Unit = { Text("Отозвать общую ссылку?") }

internal val chatLinkNote: @Composable () -> Unit = { Text("По этой ссылке чат больше нельзя будет открыть.") }

/**
 * Reading LocalErmColors.current inside the lambda takes the colour from whichever theme is in
 * effect where the lambda is composed, not where it is declared.
 */
internal val textButtonRedDecline: @Composable RowScope.() -> Unit = {
    val colors = LocalErmColors.current
    Text("Отозвать", color = colors.red)
}

internal val cancelTextButtonDialog: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val howMemoryWorksTitle: @Composable () -> Unit = { Text("Как работает память") }

internal val fentatroInfoText: @Composable () -> Unit = { Text("Ермолай может находить полезные сведения в диалогах, но сначала отправляет их во «Входящие». Факт попадёт в память только после вашего подтверждения. Его всегда можно изменить или удалить.") }

internal val understoodButton: @Composable RowScope.() -> Unit = {
    val colors = LocalErmColors.current
    Text("Понятно", color = colors.accentForeground)
}

internal val searchFactsText: @Composable () -> Unit = { Text("Поиск по фактам") }

/**
 * A null content description makes accessibility services treat the search icon as decorative. The
 * action icons below each carry a spoken label.
 */
internal val searchIcon: @Composable () -> Unit = {
    val colors = LocalErmColors.current
    Icon(Icons.Outlined.Search, null, tint = colors.inkSoft)
}

internal val editIcon: @Composable () -> Unit = {
    val colors = LocalErmColors.current
    Icon(Icons.Outlined.Edit, "Редактировать", Modifier.size(18.dp), colors.inkSoft)
}

internal val deleteIcon: @Composable () -> Unit = {
    val colors = LocalErmColors.current
    Icon(Icons.Outlined.Delete, "Удалить", Modifier.size(18.dp), colors.red)
}

/**
 * The copy icon is drawn at 17.dp, one less than the 18.dp used by the other action icons.
 */
internal val copyIcon: @Composable () -> Unit = {
    val colors = LocalErmColors.current
    Icon(Icons.Outlined.ContentCopy, "Скопировать ссылку", Modifier.size(17.dp), colors.inkSoft)
}

internal val shareIcon: @Composable () -> Unit = {
    val colors = LocalErmColors.current
    Icon(Icons.Outlined.Share, "Поделиться общей ссылкой", Modifier.size(18.dp), colors.inkSoft)
}
