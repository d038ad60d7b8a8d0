/*
 * Renders the body of a logout confirmation dialog from a LogoutUiState and two click callbacks.
 * The loading flag disables both buttons and switches the confirm label to a progress text. A
 * non-null error adds a red message line and turns the confirm label into a retry label. The
 * composable changes no state itself; it only forwards clicks, so the caller must update loading
 * and error for the dialog to react. Colors come from the passed ErmColors, and the outer card
 * shape comes from the caller.
 */
package com.fentatro.app.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowIconTile
import androidx.compose.material3.OutlinedButton
import com.fentatro.app.ui.theme.ErmColors
import com.fentatro.app.ui.theme.softNeumorphicSurface

// Logout confirmation body: header with icon tile, local-data notice,
// optional error line and the cancel / confirm buttons.
@Composable
internal fun LogoutDialogContent(
    colors: ErmColors,
    shape: RoundedCornerShape,
    state: LogoutUiState,
    onBackToLogin: () -> Unit,
    onConfirmLogout: () -> Unit,
) {
    // The outer 22dp padding comes before softNeumorphicSurface, so it is a margin outside the
    // card. verticalScroll sits after the surface and before the inner 20dp padding, so the card
    // and its outline stay fixed while the padded content scrolls inside it when it is taller than
    // the screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 22.dp,
                vertical = 0.dp,
            )
            .widthIn(max = 400.dp)
            .softNeumorphicSurface(
                color = colors.paper,
                outlineColor = colors.lineHi,
                shape = shape,
                elevation = 16.dp,
            )
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile is tinted with the same red as the confirm button. Its fill comes from
            // moreIconTileBackground, with the red at alpha 0.12f over paper, and its border is
            // red at alpha 0.24f.
            FlowIconTile(
                kind = FlowIconKind.Logout,
                size = 44.dp,
                cornerRadius = 14.dp,
                iconSize = 22.dp,
                tint = colors.red,
                background = moreIconTileBackground(
                    color = colors.red,
                    surface = colors.paper,
                    alpha = 0.12f,
                ),
                border = colors.red.copy(alpha = 0.24f),
            )
            // weight(1f) gives the text column whatever width remains after the 44dp tile and the
            // 12dp gap, so a long title wraps instead of pushing the tile out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The heading semantics let accessibility services jump to this title as the
                // dialog's heading.
                Text(
                    text = "Выйти из аккаунта?",
                    color = colors.ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 25.sp,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    text = "Вернуться можно обычным входом",
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                )
            }
        }

        // Background and border use identical 18dp corner shapes, so the tint and the outline line
        // up exactly. The padding is applied last, which keeps the text inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = colors.red.copy(alpha = 0.07f),
                    shape = RoundedCornerShape(18.dp),
                )
                .border(
                    width = 1.dp,
                    color = colors.red.copy(alpha = 0.20f),
                    shape = RoundedCornerShape(18.dp),
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = "На этом устройстве",
                color = colors.ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Сессия завершится, а кэш, черновики и другие локальные данные аккаунта будут удалены. " +
                    "Данные в аккаунте останутся доступны после повторного входа.",
                color = colors.inkSoft,
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }

        // The null check also lets state.error be passed straight to Text as a non-null String.
        if (state.error != null) {
            Text(
                text = state.error,
                color = colors.red,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 18.sp,
            )
        }

        // Both buttons take weight(1f), so they split the row width equally after the 10dp gap.
        // heightIn gives each a minimum height of 52dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The button is disabled while loading, so the user cannot leave the dialog during a
            // logout request that is already running.
            OutlinedButton(
                onClick = onBackToLogin,
                enabled = !state.loading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.ink),
                border = BorderStroke(1.dp, colors.lineHi),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
            ) {
                // contentDescription is null because the text label next to the icon already names
                // the action.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
                Spacer(Modifier.width(8.dp))
                Text("К входу")
            }
            Button(
                onClick = onConfirmLogout,
                enabled = !state.loading,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.red,
                    contentColor = Color.White,
                ),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp),
            ) {
                // Loading is checked first, so it wins over an error. For example, loading=true
                // with a non-null error still shows the progress label. loading=false with an
                // error shows the retry label, and the plain logout label appears only when both
                // are clear.
                Text(
                    text = if (state.loading) {
                        "Выхожу…"
                    } else if (state.error != null) {
                        "Повторить"
                    } else {
                        "Выйти"
                    },
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
