/*
 * Holds the tone settings screen state: loading and saving flags, the stored settings, a draft
 * profile, three custom inputs that default to empty, and an error.
 */
package com.fentatro.app.ui.settings

data class ToneSettingsUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val settings: ToneSettingsModel? = null,
    val draftProfile: String? = null,
    val customWhoYou: String = "",
    val customWhoUser: String = "",
    val customHowReply: String = "",
    val error: String? = null,
)
