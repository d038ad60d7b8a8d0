/*
 * Saves the avatar picker state as a short string for Compose state restoration and parses it
 * back, defaulting on malformed input; also maps photo picker availability to a gallery route.
 */
package com.fentatro.app.ui.settings

import androidx.compose.runtime.saveable.Saver

internal val ProfileAvatarPickerStateSaver: Saver<ProfileAvatarPickerState, String> = Saver(
    save = { encodeProfileAvatarPickerState(it) },
    restore = ::decodeProfileAvatarPickerState,
)

internal fun profileAvatarGalleryRoute(photoPickerAvailable: Boolean): ProfileAvatarGalleryRoute =
    if (photoPickerAvailable) ProfileAvatarGalleryRoute.PhotoPicker else ProfileAvatarGalleryRoute.LegacyMediaPicker

/** Encodes the state as "<0|1>:<source name or empty>". */
internal fun encodeProfileAvatarPickerState(state: ProfileAvatarPickerState): String =
    buildString {
        append(if (state.dialogVisible) '1' else '0')
        append(':')
        append(state.pendingLaunch?.name.orEmpty())
    }

/** Decodes a value written by [encodeProfileAvatarPickerState]; malformed input yields the default state. */
internal fun decodeProfileAvatarPickerState(value: String): ProfileAvatarPickerState {
    val separatorIndex = value.indexOf(':')
    // The separator must sit at index 1, so "10:Files" or "Files" give the default state.
    if (separatorIndex != 1) return ProfileAvatarPickerState()
    val dialogVisible = when (value[0]) {
        '0' -> false
        '1' -> true
        else -> return ProfileAvatarPickerState()
    }
    val pendingLaunch = value.substring(separatorIndex + 1)
        .takeIf(String::isNotEmpty)
        ?.let { encoded -> ProfileAvatarSource.entries.find { source -> source.name == encoded } }
    return ProfileAvatarPickerState(
        dialogVisible = dialogVisible,
        pendingLaunch = pendingLaunch,
    )
}
