/*
 * Shows the voice picker screen. It collects a Hilt-provided view model's state, resolves which
 * option is selected, and hands slices of that state to child composables. User actions flow back
 * as calls on the model: selectVoice from the strip, previewVoice from the selected card, and
 * refresh from either the unavailable card or the catalog status.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.theme.AmbientPageRole
import com.fentatro.app.ui.theme.LocalErmColors
import com.fentatro.app.ui.theme.ambientPageBackground

// Voice settings screen: reads the view model state, then lays out the header, the voice selector,
// the selected or unavailable card, and the catalog status and privacy info.
@Composable
fun FentatroVoiceSettingsScreen(
    onBack: () -> Unit,
    model: FentatroVoiceSettingsViewModel = hiltViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the whole screen.
    val state by model.state.collectAsStateWithLifecycle()
    val colors = LocalErmColors.current
    // Matches the stored voice name against the current options; a null result switches the screen
    // from the selected card to the unavailable branch below.
    val selected = selectedFentatroVoiceOption(state.options, state.selectedVoiceName)
    // Ambient settings page background behind the whole screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .ambientPageBackground(AmbientPageRole.Settings)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // The sections scroll together as one column with 22dp between them, so long option lists
        // and info text stay reachable.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            VoiceSettingsHeader(onBack = onBack)
            // The remember(model) wrapper keeps one lambda instance across recompositions, rebuilt
            // only if the model changes.
            VoiceSelectorStrip(
                options = state.options,
                selectedName = selected?.name,
                previewName = state.previewingSelection,
                available = state.selectionLoaded,
                onSelect = remember(model) { { option: FentatroVoiceOption -> model.selectVoice(option.name) } },
            )
            // With no selection, the unavailable card shows only once loading ends; during loading
            // only the catalog status below is shown.
            if (selected != null) {
                // Preview is disabled while a refresh is loading, even if the selection was
                // already loaded.
                VoiceSelectedCard(
                    option = selected,
                    selected = state.previewingSelection == selected.name,
                    available = state.selectionLoaded && !state.loading,
                    onPreview = remember(model, selected) { { model.previewVoice(selected.name) } },
                )
            } else if (!state.loading) {
                // The fixed text is used only when the state carries no error message.
                VoiceUnavailableCard(
                    message = state.error ?: "Голоса Ермолая 1–5 пока недоступны на этом устройстве.",
                    onRefresh = remember(model) { model::refresh },
                )
            }
            // The error is passed here only when a voice is selected, because otherwise the
            // unavailable card already shows it.
            VoiceCatalogStatus(
                searching = state.loading,
                errorMessage = if (selected == null) null else state.error,
                onRefresh = remember(model) { model::refresh },
            )
            VoicePrivacyInfo()
            Spacer(Modifier.height(72.dp))
        }
    }
}
