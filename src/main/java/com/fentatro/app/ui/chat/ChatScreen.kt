package com.fentatro.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.ActionStateCard
import com.fentatro.app.ui.components.ActionStateKind
import com.fentatro.app.ui.components.ActionStatePresentation
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * LocalErmColors is read inside the lambda, so the colour follows whatever theme is current where
 * the label is composed.
 */
private val AgreeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Согласиться и продолжить",
        color = LocalErmColors.current.accentForeground
    )
}

private val NotNowButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Не сейчас", color = LocalErmColors.current.inkSoft)
}

/**
 * AnimatedVisibilityScope receiver, so this is content for AnimatedVisibility. The title and
 * detail are fixed text.
 */
private val OfflineActionStateCard: @Composable AnimatedVisibilityScope.() -> Unit = {
    ActionStateCard(
        ActionStatePresentation(
            kind = ActionStateKind.Offline,
            title = "Нет соединения",
            detail = "Черновик сохранён"
        ),
        Modifier.fillMaxWidth(),
        true,
        false
    )
}

/**
 * Unlike the other icons in this file, this one has its own accessible description.
 */
private val RemoveLinkIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Close,
        contentDescription = "Удалить прикреплённую ссылку",
        tint = LocalErmColors.current.inkSoft
    )
}

private val PageAddressLabel: @Composable () -> Unit = { Text("Адрес страницы") }

private val ExampleUrlText: @Composable () -> Unit = { Text("https://example.com") }

/**
 * Same text and style as ReportCancelLabel in AiResponseReportDialog.kt.
 */
private val CancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The caller supplies the tint. Both this icon and AutoAwesomeIcon draw at 19.dp, so they match in
 * size.
 */
private val GlobeIcon: @Composable (Color) -> Unit = { tint ->
    FlowLineIcon(FlowIconKind.Globe, tint, Modifier.size(19.dp))
}

private val AutoAwesomeIcon: @Composable (Color) -> Unit = { tint ->
    Icon(
        Icons.Outlined.AutoAwesome,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = tint
    )
}
