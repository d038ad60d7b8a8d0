/*
 * Renders a modal bottom sheet whose content depends on MailStatus.connected: either a card for
 * the connected mailbox with a disconnect button, or two tappable provider rows. The sheet never
 * changes status itself. Every action goes to a callback supplied by the caller, which must update
 * status and decide whether to keep the sheet shown. Each composable reads its colours from
 * LocalErmColors on its own. The private MailIconTile is shared by both branches, and its
 * connected flag switches the tile's accent strength and border colour.
 */
package com.fentatro.app.ui.mail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fentatro.app.domain.models.MailStatus
import com.fentatro.app.ui.theme.LocalErmColors

/**
 * Bottom sheet выбора почтового провайдера (Gmail или Яндекс).
 * Если почта уже подключена — показывает провайдера и email и кнопку отключения;
 * иначе — строки провайдеров, по нажатию на которые вызывается соответствующий onConnect-колбэк.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MailProviderPicker(
    status: MailStatus,
    onConnectGmail: () -> Unit,
    onConnectYandex: () -> Unit,
    onDisconnect: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping at a half-height state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val styling = LocalErmColors.current
    // Swipe-down and outside taps go to onDismiss. The sheet keeps no visibility flag of its own,
    // so whether it is shown is controlled by the caller composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = styling.bg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (status.connected) "Почта" else "Подключить почту",
                color = styling.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Medium,
            )
            // When connected but email is null, the subtitle falls back to a generic phrase: email
            // = null gives "Сейчас: почта подключена".
            Text(
                text = if (status.connected) "Сейчас: " + (status.email ?: "почта подключена") else "Выбери провайдера — дальше откроется вход через него.",
                color = styling.inkSoft,
                fontSize = 13.sp,
            )

            // Only the connected flag picks the branch. Provider and email are read only inside
            // the connected branch.
            if (status.connected) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(styling.accent.copy(alpha = 0.12f), RoundedCornerShape(14.dp))
                        .border(1.dp, styling.accent, RoundedCornerShape(14.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        MailIconTile(connected = true)
                        // Any provider value other than "yandex", including null or an
                        // unrecognised string, is shown as Gmail.
                        Text(
                            text = "Подключено: " + when (status.provider) {
                                "yandex" -> "Яндекс Почта"
                                else -> "Gmail"
                            },
                            color = styling.ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    // This is a separate fallback for a missing email, different from the one used
                    // in the subtitle above, so the same null email shows two different phrases.
                    Text(
                        text = status.email ?: "email не передан сервером",
                        color = styling.inkSoft,
                        fontSize = 13.sp,
                    )
                }
                // Tapping calls onDisconnect directly, with no confirmation step. The content only
                // switches back to the provider rows once the caller passes a status with
                // connected = false.
                Button(
                    onClick = onDisconnect,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = styling.chip,
                        contentColor = styling.ink,
                    ),
                    content = { Text("Отключить эту почту") },
                )
            } else {
                // Each row only forwards its callback. Starting the sign-in for that provider is
                // left to the caller.
                ProviderRow(
                    title = "Gmail",
                    subtitle = "Google-аккаунт",
                    onClick = onConnectGmail,
                )
                ProviderRow(
                    title = "Яндекс Почта",
                    subtitle = "аккаунт Яндекса",
                    onClick = onConnectYandex,
                )
            }
            // Adds extra bottom space after the last item, on top of the column's 12.dp item
            // spacing and its 12.dp vertical padding.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Builds one tappable provider card: an icon tile, the title and subtitle stacked in a weighted
 * column, and a chevron at the end.
 */
@Composable
private fun ProviderRow(
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    val styling = LocalErmColors.current
    // clip comes before clickable so the press ripple stays inside the rounded 14.dp shape.
    // padding comes after clickable, so the whole card, padding included, reacts to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(styling.card, RoundedCornerShape(14.dp))
            .border(1.dp, styling.line, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The 42.dp box centres the 38.dp tile, leaving 2.dp on each side, so the icon area is
        // slightly larger than the tile itself.
        Box(
            modifier = Modifier.size(42.dp),
            contentAlignment = Alignment.Center,
        ) {
            MailIconTile(connected = false)
        }
        Spacer(Modifier.size(12.dp))
        // weight(1f) gives the text column all the width left after the icon box, spacer and
        // chevron, which pushes the chevron to the right edge for titles of any length.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(title, color = styling.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = styling.inkMute, fontSize = 12.sp)
        }
        Text("›", color = styling.accentForeground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}

/** Простая иконка-плашка для почтового провайдера. */
@Composable
private fun MailIconTile(connected: Boolean) {
    val styling = LocalErmColors.current
    // connected = true raises the background alpha from 0.12 to 0.18 and switches the border
    // colour from line to accent, matching the connected card's accent border.
    Box(
        modifier = Modifier
            .size(38.dp)
            .background(
                styling.accent.copy(alpha = if (connected) 0.18f else 0.12f),
                RoundedCornerShape(12.dp),
            )
            .border(
                1.dp,
                if (connected) styling.accent else styling.line,
                RoundedCornerShape(12.dp),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "✉",
            color = styling.accentForeground,
            fontSize = 17.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
