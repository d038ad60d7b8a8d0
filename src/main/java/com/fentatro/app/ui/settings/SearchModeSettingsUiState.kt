/*
 * Search mode screen state with a stored mode and an optional pending choice.
 */
package com.fentatro.app.ui.settings

data class SearchModeSettingsUiState(
    val loading: Boolean = false,
    val saving: Boolean = false,
    val mode: SearchModeSetting? = null,
    val pendingMode: SearchModeSetting? = null,
    val errorMessage: String? = null,
) {
    /**
     * The pending mode wins, falling back to mode, and is null when both are unset.
     */
    internal val displayedMode: SearchModeSetting?
        get() = pendingMode ?: mode
}
