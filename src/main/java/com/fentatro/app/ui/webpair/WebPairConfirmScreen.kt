/*
 * Shows a centred card asking the user to link a web session to their account with the given
 * pairing code, and reacts to the view model's state. Data flows one way. The screen reads
 * `loading` and `dialog` from `model.state`, and its buttons call `confirm` or `dismissDialog`,
 * which the model turns into new state. Each outcome appears as an alert over the card. Navigation
 * callbacks run only after `dismissDialog`, so a stale dialog is cleared before leaving. The
 * expiry line is a local estimate computed on the device, not a value read from the model.
 */
package com.fentatro.app.ui.webpair

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.FlowIconKind
import com.fentatro.app.ui.components.FlowLineIcon
import androidx.compose.material3.TextButton
import com.fentatro.app.ui.theme.LocalErmColors
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Composable
fun WebPairConfirmScreen(
    pairingCode: String,
    onClose: () -> Unit,
    onScanAnother: () -> Unit,
    onPaired: () -> Unit,
    model: WebPairConfirmViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Fields are read through
    // `state.value` inside the composition, so any change to `loading` or `dialog` recomposes the
    // parts that read them.
    val state = model.state.collectAsStateWithLifecycle()
    val view = LocalView.current
    // Computed once per pairingCode, when the screen first shows it, so the time does not move on
    // recomposition. It counts 120 seconds from that moment, not from when the code was issued.
    // For example, first shown at 14:59:30, it reads "15:01" because HH:mm drops the seconds.
    val expiresAt = remember(pairingCode) { LocalDateTime.now().plusSeconds(120).format(DateTimeFormatter.ofPattern("HH:mm")) }
    // Keyed on the dialog value, so the haptic fires once when the dialog becomes `Success`, not
    // on every recomposition. A later change from `Success` to null and back to `Success` fires it
    // again.
    LaunchedEffect(state.value.dialog) {
        if (state.value.dialog is WebPairDialog.Success) view.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
    }
    // The outer box fills the screen with the background colour and centres the card. The status
    // bar padding keeps the card clear of the status bar.
    Box(Modifier.fillMaxSize().background(LocalErmColors.current.bg).statusBarsPadding().padding(20.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.fillMaxWidth().background(LocalErmColors.current.paper, RoundedCornerShape(18.dp)).border(1.dp, LocalErmColors.current.line, RoundedCornerShape(18.dp)).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(Modifier.background(LocalErmColors.current.accent.copy(alpha = 0.16f), CircleShape).padding(14.dp), contentAlignment = Alignment.Center) {
                FlowLineIcon(FlowIconKind.Computer, LocalErmColors.current.accentForeground, Modifier.size(32.dp))
            }
            Text("Подключить веб к своему аккаунту?", color = LocalErmColors.current.ink, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                ConfirmField("Сайт", "app.sample.example")
                ConfirmField("Код", pairingCode)
                ConfirmField("Срок", "истекает в $expiresAt")
            }
            Spacer(Modifier.height(2.dp))
            // Disabled while `loading` is true, so a second tap cannot start another confirm call
            // until the model clears `loading`. Cancel below is disabled under the same rule.
            Button(
                onClick = { model.confirm(pairingCode) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !state.value.loading,
                colors = ButtonDefaults.buttonColors(containerColor = LocalErmColors.current.primary, contentColor = LocalErmColors.current.onPrimary),
            ) {
                // While loading, the spinner replaces the label, and the fixed 52dp button height
                // stops the layout from jumping.
                if (state.value.loading) CircularProgressIndicator(Modifier.height(20.dp).width(20.dp), color = LocalErmColors.current.onPrimary, strokeWidth = 2.dp)
                else Text("Подтвердить", fontWeight = FontWeight.SemiBold)
            }
            // Cancel only calls `onClose` and leaves the model state untouched.
            TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !state.value.loading) { Text("Отмена") }
        }
        // A null dialog draws nothing. Every other case draws an alert on top of the card while
        // the card stays composed underneath.
        when (val dialog = state.value.dialog) {
            // `Success` and `Expired` clear the dialog first and then navigate, so the state is
            // already null if this screen is shown again.
            WebPairDialog.Success -> WebPairAlert("Готово!", "Веб подключён. Открой https://app.sample.example — там уже видны твои данные.", "Закрыть", onConfirm = { model.dismissDialog(); onPaired() })
            WebPairDialog.Expired -> WebPairAlert("Код устарел", "Код устарел или уже использован. Попроси новый.", "Сосканировать снова", onConfirm = { model.dismissDialog(); onScanAnother() })
            // `RateLimited` only clears the dialog, which leaves the user on the card, where they
            // can tap confirm again themselves.
            WebPairDialog.RateLimited -> WebPairAlert("Слишком много попыток", "Слишком много попыток. Подожди минуту.", "Понятно", onConfirm = model::dismissDialog)
            is WebPairDialog.Error -> WebPairAlert("Не удалось подключить", dialog.message, "Повторить", onConfirm = { model.dismissDialog(); model.confirm(pairingCode) }, dismissText = "Отмена", onDismiss = model::dismissDialog)
            null -> Unit
        }
    }
}

/**
 * Draws one label and value pair in a bordered row. A colon is appended to the label, and the
 * value is bold so it stands out from the muted label.
 */
@Composable
private fun ConfirmField(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth()
            .background(LocalErmColors.current.card.copy(alpha = 0.62f), RoundedCornerShape(12.dp))
            .border(1.dp, LocalErmColors.current.line, RoundedCornerShape(12.dp))
            .padding(horizontal = 13.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$label:", color = LocalErmColors.current.inkMute, fontSize = 13.sp)
        Spacer(Modifier.width(8.dp))
        Text(value, color = LocalErmColors.current.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * When `onDismiss` is null, a back press or an outside tap does nothing, so the alert closes only
 * through its confirm button. The dismiss button is built only when `dismissText` is given, and
 * its click also goes through `onDismiss`.
 */
@Composable
private fun WebPairAlert(
    title: String,
    text: String,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    onDismiss: (() -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = { onDismiss?.invoke() },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = LocalErmColors.current.accentForeground) } },
        dismissButton = dismissText?.let { { TextButton(onClick = { onDismiss?.invoke() }) { Text(it, color = LocalErmColors.current.inkSoft) } } },
        title = { Text(title, color = LocalErmColors.current.ink) },
        text = { Text(text, color = LocalErmColors.current.inkSoft) },
        containerColor = LocalErmColors.current.card,
    )
}
