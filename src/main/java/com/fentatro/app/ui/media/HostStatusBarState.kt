/*
 * Groups status-bar color, icon darkness and contrast enforcement as one value.
 */
package com.fentatro.app.ui.media

internal data class HostStatusBarState(
    val statusBarColor: Int,
    val useDarkIcons: Boolean,
    val statusBarContrastEnforced: Boolean,
)
