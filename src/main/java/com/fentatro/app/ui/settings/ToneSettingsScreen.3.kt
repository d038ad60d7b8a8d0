package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Section content of the tone settings screen: the custom tone fields,
// wired to the view model's update and save actions.
@Composable
internal fun ColumnScope.ToneCustomFieldsSection(
    model: ToneSettingsViewModel,
    state: State<ToneSettingsUiState>,
) {
    // Reading state.value inside this composable subscribes it to the state, so any change from
    // the view model recomposes these fields with fresh values.
    CustomFields(
        whoForMe = state.value.customWhoYou,
        whoAmI = state.value.customWhoUser,
        howToReply = state.value.customHowReply,
        onWhoForMeChange = model::setCustomWhoYou,
        onWhoAmIChange = model::setCustomWhoUser,
        onHowToReplyChange = model::setCustomHowReply,
        isUpdating = state.value.loading,
        isSaving = state.value.saving,
        onSave = model::saveCustom,
    )
}
