/*
 * Records status and navigation bar colors, dark-icon choices and contrast-enforcement flags as
 * one value, equal only when all six fields match.
 */
package com.fentatro.app.ui.media

internal data class FullscreenMediaSystemBarState(
    val statusBarColor: Int,
    val navigationBarColor: Int,
    val useDarkStatusBarIcons: Boolean,
    val useDarkNavigationBarIcons: Boolean,
    val statusBarContrastEnforced: Boolean,
    val navigationBarContrastEnforced: Boolean
)
