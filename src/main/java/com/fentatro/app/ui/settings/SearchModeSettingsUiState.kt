package com.fentatro.app.ui.settings

internal data class SearchModeSettingsUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val mode: SearchModeSetting? = null,
    val pendingMode: SearchModeSetting? = null,
    val error: String? = null,
) {
    /**
     * An unsaved pending choice is shown over the stored mode.
     */
    internal val displayedMode: SearchModeSetting?
        get() = pendingMode ?: mode
}
