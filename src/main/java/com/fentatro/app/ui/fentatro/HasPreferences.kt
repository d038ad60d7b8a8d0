/*
 * Reports whether the UI state has received preferences yet, meaning preferences is non-null.
 */
package com.fentatro.app.ui.fentatro

private inline fun FentatroUiState.hasPreferences(): Boolean =
    preferences != null
