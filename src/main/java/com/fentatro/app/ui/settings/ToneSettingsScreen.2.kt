/*
 * Builds the scrollable tone settings body from one ToneSettingsUiState snapshot and picks one of
 * three branches: a spinner, an error card whose retry calls model.load, or the full editor. In
 * the editor, the unsaved draft profile wins over the stored one, and that single value drives the
 * preview card, the grid selection and whether the custom fields appear. The caller owns the
 * preview index in a MutableIntState, so this column only reads and advances it. Grid taps go to
 * model.selectCustom or model.selectPreset depending on the chosen id.
 */
package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fentatro.app.ui.theme.ErmColors

/*
 * Scrollable body of the tone settings screen: the header, the loading and
 * error states, the preset picker and the custom-style section.
 */
@Composable
internal fun ToneSettingsColumnContent(
    onBack: () -> Unit,
    model: ToneSettingsViewModel,
    state: MutableIntState,
    colors: ErmColors,
    uiState: State<ToneSettingsUiState>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        SettingsScreenHeader(
            title = "Стиль общения",
            subtitle = "Тон и манера ответов Ермолая",
            onBack = onBack
        )
        when {
            // The spinner appears only when nothing has loaded yet. A reload while settings
            // already exist falls through to the editor, which then only disables the grid.
            uiState.value.loading && uiState.value.settings == null -> {
                SettingsCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = colors.accentForeground, strokeWidth = 2.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text("Загружаю стиль…", color = colors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text("Синхронизирую настройки аккаунта", color = colors.inkMute, fontSize = 12.sp)
                        }
                    }
                }
            }
            // This branch is reached when settings are null and loading is false, for example
            // after a failed fetch. A null error falls back to the fixed message.
            uiState.value.settings == null -> {
                ToneErrorCard(
                    message = uiState.value.error ?: "Не удалось загрузить стиль общения.",
                    onRetry = model::load
                )
            }
            else -> {
                // The earlier branches leave settings non-null here. requireNotNull gives a local
                // non-null value, because uiState.value is read again on every access and cannot
                // be smart-cast.
                val settings = requireNotNull(uiState.value.settings)
                // A picked but unsaved profile shows at once. If the stored profile is a preset
                // and the draft is ToneProfileCustom, the custom fields already appear.
                val backendProfile = uiState.value.draftProfile ?: settings.toneProfile
                val saving = uiState.value.saving
                TonePreviewCard(
                    presetId = backendProfile,
                    isSaving = saving,
                    previewIndex = state.intValue,
                    onShowAnother = { state.intValue = nextTonePreviewIndex(state.intValue) }
                )

                ToneSectionTitle("Выберите стиль")
                TonePresetGrid(
                    selectedId = backendProfile,
                    enabled = !saving && !uiState.value.loading,
                    onSelect = { profile -> if (profile == ToneProfileCustom) model.selectCustom() else model.selectPreset(profile) }
                )

                // The stored profile may be one this app version does not know yet.
                if (settings.toneProfile !in SupportedToneProfileIds) {
                    // The check uses the stored profile, not the draft, so this notice stays until
                    // the new choice is actually saved.
                    Text(
                        text = "На сервере выбран стиль, которого ещё нет в этой версии приложения. Выберите вариант выше, чтобы заменить его.",
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = colors.inkSoft,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                }

                // Custom fields follow the displayed profile, so they open before any save.
                if (backendProfile == ToneProfileCustom) {
                    SettingsSection(title = "Настройте свой стиль") {
                        ToneCustomFieldsSection(model, uiState)
                    }
                }

                Text(
                    text = "Стиль хранится в аккаунте и применяется ко всем новым ответам Ермолая.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = colors.inkMute,
                    fontSize = 12.sp,
                    lineHeight = 17.sp
                )
                // In the editor an error does not replace the content. It appears below with no
                // retry action.
                uiState.value.error?.let { ToneErrorCard(message = it, onRetry = null) }
            }
        }
        // Adds 72 dp of trailing space after the last item inside the scroll.
        Spacer(Modifier.height(72.dp))
    }
}
