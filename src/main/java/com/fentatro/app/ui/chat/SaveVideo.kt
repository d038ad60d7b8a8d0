/*
 * Saves a video through the media saver and sets the Compose state to Saved or Error from its
 * boolean result.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState

internal suspend fun saveVideo(
    mediaSaver: ChatMediaSaver,
    url: String,
    saveState: MutableState<ChatMediaSaveState>,
) {
    val saved = mediaSaver.save(url, ChatMediaKind.Video)
    saveState.value = if (saved) ChatMediaSaveState.Saved else ChatMediaSaveState.Error
}
