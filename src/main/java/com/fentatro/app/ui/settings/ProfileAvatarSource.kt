package com.fentatro.app.ui.settings

/** Where the user chose to pick the avatar image from. */
internal enum class ProfileAvatarSource {
    /**
     * Entry names are persisted by the picker state encoder; renaming breaks restore.
     */
    Gallery,
    Files,
}
