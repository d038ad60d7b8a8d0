package com.fentatro.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Section content of the tone settings screen: the custom tone fields,
// wired to the view model's update and save actions.
@Composable
private fun ColumnScope.ToneCustomFieldsSection(
    model: ToneSettingsViewModel,
    state: State<ToneSettingsUiState>,
) {
    // Reading state.value inside this composable subscribes it to the state, so any change from
    // the view model recomposes these fields with fresh values.
    CustomFields(
        whoYou = state.value.customWhoYou,
        whoUser = state.value.customWhoUser,
        howReply = state.value.customHowReply,
        onWhoYouChange = model::updateWhoYou,
        onWhoUserChange = model::updateWhoUser,
        onHowReplyChange = model::updateHowReply,
        loading = state.value.loading,
        saving = state.value.saving,
        onSave = model::saveCustom,
    )
}
