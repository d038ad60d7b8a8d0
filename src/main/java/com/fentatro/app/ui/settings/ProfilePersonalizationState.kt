/*
 * Holds profession and themes plus in-progress, loaded and error status separately.
 */
package com.fentatro.app.ui.settings

data class ProfilePersonalizationState(
    val profession: String = "base",
    val themes: List<String> = emptyList(),
    val isLoading: Boolean = false,
    val isLoaded: Boolean = false,
    val errorMessage: String? = null,
)
