/*
 * Shows snackbar messages as styled panels whose accent colour and icon are chosen by scanning the
 * message text for keywords. BrandedSnackbarHost passes each SnackbarData from the host state to
 * BrandedSnackbar. BrandedSnackbar asks brandedNoticeTone for a tone, maps that tone to
 * LocalErmColors colours and an icon, then lays out the icon, message and optional action button
 * in one row. Only the message decides the tone; the action label only decides whether a button
 * appears.
 */
package com.fentatro.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.ui.theme.floatingPanel
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun BrandedSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    SnackbarHost(
        hostState = hostState,
        modifier = modifier,
    ) { data ->
        BrandedSnackbar(data = data)
    }
}

@Composable
internal fun BrandedSnackbar(data: SnackbarData) {
    val colors = LocalErmColors.current
    val message = data.visuals.message
    val tone = brandedNoticeTone(message)
    val accent = when (tone) {
        BrandedNoticeTone.Info -> colors.accent
        BrandedNoticeTone.Success -> colors.green
        BrandedNoticeTone.Warning -> colors.yellow
        BrandedNoticeTone.Error -> colors.red
    }
    // Info has its own foreground colour, while the other tones reuse the accent itself for the
    // icon tint and the action text.
    val accentForeground = when (tone) {
        BrandedNoticeTone.Info -> colors.accentForeground
        else -> accent
    }
    val icon = when (tone) {
        BrandedNoticeTone.Info -> FlowIconKind.Notifications
        BrandedNoticeTone.Success -> FlowIconKind.Check
        BrandedNoticeTone.Warning, BrandedNoticeTone.Error -> FlowIconKind.Alert
    }
    // widthIn comes before fillMaxWidth, so the row fills the host width but stops at 460dp.
    // padding comes after floatingPanel, so the panel background and border also cover the inner
    // spacing. The polite live region lets accessibility services announce the message without
    // interrupting.
    Row(
        modifier = Modifier
            .widthIn(max = 460.dp)
            .fillMaxWidth()
            .floatingPanel(colors.paper, accent.copy(alpha = 0.34f), RoundedCornerShape(20.dp), 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 12.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        FlowIconTile(
            kind = icon,
            size = 36.dp,
            cornerRadius = 11.dp,
            iconSize = 18.dp,
            tint = accentForeground,
            background = accent.copy(alpha = 0.12f),
            border = accent.copy(alpha = 0.22f),
        )
        // weight(1f) gives the text whatever width the tile and button leave, and text past three
        // lines ends in an ellipsis.
        Text(
            text = message,
            color = colors.ink,
            fontSize = 14.sp,
            lineHeight = 18.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        // With no action label there is no button; pressing the button calls performAction, which
        // ends showSnackbar with the action-performed result.
        data.visuals.actionLabel?.let { actionLabel ->
            TextButton(onClick = data::performAction) {
                Text(
                    text = actionLabel,
                    color = accentForeground,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Picks the tone by substring checks in a fixed order: Error, then Success, then Warning, with
 * Info as the fallback. The first matching branch wins, so a message holding fragments from both
 * the Error and Success lists becomes Error. An empty message matches nothing and becomes Info.
 */
fun brandedNoticeTone(message: String): BrandedNoticeTone {
    // Lowercasing lets capitalised words match, because every keyword fragment below is lowercase.
    val text = message.trim().lowercase()
    return when {
        listOf("не удалось", "ошиб", "нет сети", "недоступ").any { text.contains(it) } -> BrandedNoticeTone.Error
        listOf("готов", "сохран", "отправ", "скопир", "создан", "закреп", "подключено", "подключён", "подключена").any { text.contains(it) } -> BrandedNoticeTone.Success
        listOf("подожди", "нужно разреш").any { text.contains(it) } -> BrandedNoticeTone.Warning
        else -> BrandedNoticeTone.Info
    }
}
