/*
 * Holds progress and the last failure of an avatar update.
 */
package com.fentatro.app.ui.settings

data class ProfileAvatarUpdateState(
    val isLoading: Boolean = false,
    val error: Throwable? = null,
)
