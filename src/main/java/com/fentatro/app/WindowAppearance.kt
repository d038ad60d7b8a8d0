/*
 * Pairs the dark-system-bars flag with the packed background color Int that
 * resolveWindowAppearance computes.
 */
package com.fentatro.app

data class WindowAppearance(
    val darkSystemBars: Boolean,
    val backgroundColor: Int,
)
