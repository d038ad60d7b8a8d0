/*
 * What a tap on the video surface does: nothing, show controls, or toggle playback.
 */
package com.fentatro.app.ui.chat

internal enum class VideoSurfaceTapAction {
    Ignore,
    ShowControls,
    TogglePlayback
}
