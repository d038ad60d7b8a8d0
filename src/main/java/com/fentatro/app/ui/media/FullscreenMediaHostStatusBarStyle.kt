/*
 * Holds a status bar's background color and whether its icons draw dark, compared by value.
 */
package com.fentatro.app.ui.media

internal data class FullscreenMediaHostStatusBarStyle(
    val backgroundColor: Int,
    val useDarkIcons: Boolean
)
