/*
 * Holds the voice settings screen state, and exposes the chosen voice only when it is one of the
 * loaded options.
 */
package com.fentatro.app.ui.settings

data class FentatroVoiceSettingsUiState(
    val selectedVoiceName: String? = null,
    val selectionLoaded: Boolean = false,
    val loading: Boolean = true,
    val options: List<FentatroVoiceOption> = emptyList(),
    val previewingSelection: String? = null,
    val error: String? = null,
) {
    /**
     * Null when nothing is chosen or the stored name matches no option, for example while options
     * is still empty.
     */
    val effectiveSelectedVoiceName: String?
        get() = selectedVoiceName?.takeIf { selected ->
            options.any { option -> option.name == selected }
        }
}
