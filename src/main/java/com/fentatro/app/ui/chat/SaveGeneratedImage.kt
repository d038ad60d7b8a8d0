/*
 * Saves the resolved URL's media as an image and stores Saved on success or Error on failure in
 * the shared save state.
 */
package com.fentatro.app.ui.chat

import androidx.compose.runtime.MutableState

private suspend fun saveGeneratedImage(
    saver: ChatMediaSaver,
    resolvedTransportUrl: MutableState<String>,
    saveState: MutableState<ChatMediaSaveState>
) {
    val saved = saver.save(resolvedTransportUrl.value, ChatMediaKind.Image)
    saveState.value = if (saved) ChatMediaSaveState.Saved else ChatMediaSaveState.Error
}
