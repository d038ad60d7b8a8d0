/*
 * Holds flags for navigation-bar padding of chat content and the snackbar, plus how the composer
 * haze is drawn.
 */
package com.fentatro.app.ui.chat

internal data class ChatBottomOverlayPolicy(
    val padContentForNavigationBars: Boolean,
    val padSnackbarForNavigationBars: Boolean,
    val showComposerHaze: Boolean,
    val composerHazeExpanded: Boolean,
    val composerHazeStrength: Float,
    val composerHazeHaloEnabled: Boolean
)
