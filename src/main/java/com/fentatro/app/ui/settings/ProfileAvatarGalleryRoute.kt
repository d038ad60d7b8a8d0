/*
 * Lists the two routes a profile avatar can be picked through.
 */
package com.fentatro.app.ui.settings

enum class ProfileAvatarGalleryRoute {
    PhotoPicker,

    LegacyMediaPicker
}
