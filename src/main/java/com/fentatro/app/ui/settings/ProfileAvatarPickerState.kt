/*
 * Immutable avatar-picker state: select closes the open dialog and queues a source, which
 * readyToLaunch returns while the dialog stays hidden, until consumePendingLaunch clears it.
 */
package com.fentatro.app.ui.settings

internal data class ProfileAvatarPickerState(
    val dialogVisible: Boolean = false,
    val pendingLaunch: ProfileAvatarSource? = null,
) {
    fun openDialog(): ProfileAvatarPickerState = copy(dialogVisible = true, pendingLaunch = null)

    fun dismissDialog(): ProfileAvatarPickerState = copy(dialogVisible = false, pendingLaunch = null)

    /**
     * A select while the dialog is closed returns the state unchanged.
     */
    fun select(source: ProfileAvatarSource): ProfileAvatarPickerState =
        if (dialogVisible) {
            copy(dialogVisible = false, pendingLaunch = source)
        } else {
            this
        }

    fun readyToLaunch(): ProfileAvatarSource? =
        pendingLaunch.takeIf { !dialogVisible }

    fun consumePendingLaunch(): ProfileAvatarPickerState = copy(pendingLaunch = null)
}
