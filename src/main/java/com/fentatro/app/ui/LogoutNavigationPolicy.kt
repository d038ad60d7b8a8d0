/*
 * Carries a destination string and two boolean flags, clearRootGraph and inclusive, as one value.
 */
package com.fentatro.app.ui

data class LogoutNavigationPolicy(
    val destination: String,
    val clearRootGraph: Boolean,
    val inclusive: Boolean
)
