/*
 * Immutable snapshot of the brief settings screen; it starts with loading true and no settings
 * loaded.
 */
package com.fentatro.app.ui.settings

data class BriefSettingsUiState(
    val loading: Boolean = true,
    val saving: Boolean = false,
    val regenerating: Boolean = false,
    val settings: BriefSettingsModel? = null,
    val lastTuneId: String? = null,
    val lastTuneSummary: String? = null,
    val statusText: String? = null,
    val error: String? = null
)
