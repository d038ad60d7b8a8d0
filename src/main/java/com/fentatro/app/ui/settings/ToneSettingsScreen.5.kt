/*
 * Renders the voice settings card from a FentatroVoiceSettingsUiState and picks one of four
 * bodies: a loading message, an API key form, an error with a refresh action, or the full picker
 * content. The state is only read here. Every user action leaves through the onVoiceSelected,
 * onSaveKey and onRefresh callbacks, so whoever owns the state must apply them and supply a new
 * state. The only local state is the key draft typed into the input field. A small helper passes a
 * voice option's name to the view model's preview call.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
private fun FentatroVoicePicker(
    state: FentatroVoiceSettingsUiState,
    onVoiceSelected: (String) -> Unit,
    onSaveKey: (String) -> Unit,
    onRefresh: () -> Unit,
) {
    val colors = LocalErmColors.current
    // Computed once and used for both the heading label and the picker content, so the two agree
    // on which voice counts as selected.
    val selectedVoice = effectiveFentatroVoiceName(state.options, state.selectedVoiceName)
    Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
        SettingsCard {
            val preferredVoice = state.options.preferredVoice()
            // The recommended label appears only when a preferred voice exists and is the selected
            // one. With no preferred voice, or with another voice selected, the generic assistant
            // voice label is shown instead.
            Text(
                text = if (preferredVoice != null && selectedVoice == preferredVoice.name) {
                    "♀ " + stringResource(Res.string.settings_tts_female_recommended)
                } else {
                    stringResource(Res.string.settings_assistant_voice)
                },
                style = fentatroStyle(11.sp, FontWeight.SemiBold, colors.accentLight),
            )
            VerticalSpacer(3)
            Text("Voices", style = fentatroStyle(14.sp, FontWeight.Bold, colors.text))
            Text(
                text = stringResource(
                    Res.string.settings_voice_picker,
                    state.options.languageCode.uppercase(),
                    effectiveFentatroVoiceName(state.options, state.selectedVoiceName),
                ),
                style = fentatroStyle(11.sp, color = colors.textSecondary, lineHeight = 1.45.em),
            )
            VerticalSpacer(5)
            // Branch order sets precedence: loading hides everything else, and a required key
            // hides any error. An error is shown alone only when no options came back; an error
            // with options still present falls through to the normal picker.
            when {
                state.isLoading -> VoicePickerMessage(
                    stringResource(Res.string.loading),
                    colors.textSecondary,
                )
                state.requiresApiKey -> {
                    Text(
                        stringResource(Res.string.settings_tts_requires_key),
                        style = fentatroStyle(size = 12.sp, weight = FontWeight.Bold, color = Gold),
                    )
                    VerticalSpacer(10)
                    // Keyed on state.apiKeyDraft, so typed text survives recomposition but is
                    // replaced whenever the state supplies a different draft.
                    var apiKeyDraft by remember(state.apiKeyDraft) { mutableStateOf(state.apiKeyDraft) }
                    ErmInputField(
                        value = apiKeyDraft,
                        onValueChange = { apiKeyDraft = it },
                        placeholder = stringResource(Res.string.settings_api_key),
                        isSecure = true,
                    )
                    VerticalSpacer(10)
                    ErmButton(
                        text = stringResource(Res.string.settings_api_key_saved),
                        enabled = apiKeyDraft.isNotBlank() && !state.isLoading,
                    ) {
                        // Saves the locally edited draft, not state.apiKeyDraft.
                        onSaveKey(apiKeyDraft)
                    }
                }
                state.errorMessage != null && state.options.isEmpty() -> {
                    VoicePickerMessage(state.errorMessage, Gold)
                    VerticalSpacer(8)
                    ErmTextDefaultButton(
                        text = stringResource(Res.string.refresh),
                        onClick = onRefresh,
                        colorOverride = colors.accentLight,
                    )
                }
                else -> FentatroVoicePickerContent(
                    state = state,
                    colors = colors,
                    selectedVoice = selectedVoice,
                    onVoiceSelected = onVoiceSelected,
                    onSaveKey = onSaveKey,
                    onRefresh = onRefresh,
                )
            }
        }
    }
}

/**
 * Passes only the option's name to the view model's preview call.
 */
private fun previewVoiceOption(
    viewModel: FentatroVoiceSettingsViewModel,
    option: FentatroVoiceOption,
): Unit {
    viewModel.previewVoice(option.name)
}
