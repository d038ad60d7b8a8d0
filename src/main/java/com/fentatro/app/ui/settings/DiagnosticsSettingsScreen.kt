/*
 * Renders a scrolling diagnostics page that reads DiagnosticsViewModel state as lifecycle-aware
 * Compose state and sends each button press to a view model method. The connection section shows
 * the text returned by model.report(), an optional error, a button to run the check again and a
 * button that copies that same report to the clipboard. The feedback section keeps the typed text
 * in local remembered state and passes it to submitFeedback. The draft lives only in the
 * composition, not in the view model, and nothing here clears it after a submit.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.components.ActionFeedbackCard
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground

/** Connection check, local counts, the diagnostics report and the feedback form. */
@Composable
fun DiagnosticsScreen(
    onBack: () -> Unit,
    model: DiagnosticsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state changes are picked up only
    // while the screen is visible.
    val state by model.state.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    // This uses plain remember, not rememberSaveable, so the draft starts empty and is lost on a
    // configuration change.
    var feedbackText by remember { mutableStateOf("") }
    val colors = LocalErmColors.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        SettingsScreenHeader(title = "Диагностика", subtitle = "Соединение и отчёт об ошибке", onBack = onBack)
        state.actionFeedback?.let {
            // The card is shown only while actionFeedback is non-null. Retry and dismiss go
            // straight to the view model's methods.
            ActionFeedbackCard(feedback = it, onRetry = model::retryLastAction, onDismiss = model::clearActionFeedback)
        }
        SettingsSection("Соединение") {
            // report() is called during composition rather than read from state, and the copy
            // button below calls it again, so the copied text is whatever it returns at tap time.
            Text(model.report(), color = colors.inkSoft, fontSize = 12.sp)
            state.error?.let { Text(it, color = colors.red, fontSize = 12.sp) }
            // The button is disabled while state.checking is true, so a second check cannot start
            // from here until the flag clears.
            Button(onClick = { model.refresh(showFeedback = true) }, enabled = !state.checking) { Text("Проверить") }
            // The report is placed on the clipboard first, and only then is markReportCopied
            // called.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(model.report()))
                model.markReportCopied()
            }) { Text("Скопировать отчёт") }
        }
        SettingsSection("Сообщить об ошибке") {
            OutlinedTextField(
                value = feedbackText,
                onValueChange = { feedbackText = it },
                label = { Text("Что произошло?") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The button is enabled only when no submit is in flight and the draft has a
            // non-whitespace character, so an empty or all-space draft never reaches
            // submitFeedback.
            Button(
                onClick = { model.submitFeedback(feedbackText) },
                enabled = !state.feedbackSubmitting && feedbackText.isNotBlank(),
            ) { Text("Сообщить об ошибке") }
            // Error and success are separate nullable fields, so both lines appear if both are
            // set, with the error first.
            state.feedbackError?.let { Text(it, color = colors.red, fontSize = 12.sp) }
            state.feedbackSuccess?.let { Text(it, color = colors.ink, fontSize = 12.sp) }
        }
    }
}
