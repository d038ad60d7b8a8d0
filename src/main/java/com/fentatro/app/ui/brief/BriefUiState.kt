/*
 * Immutable screen state whose defaults describe the first load, before any brief or error
 * arrives.
 */
package com.fentatro.app.ui.brief

import com.fentatro.app.domain.models.BriefResponse

data class BriefUiState(
    val isInitialLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val brief: BriefResponse? = null,
    val error: String? = null
)
