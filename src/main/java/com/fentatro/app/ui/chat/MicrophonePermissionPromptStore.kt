/*
 * Removes a legacy microphone prompt flag by running an injected action. The Context constructor's
 * action deletes that key from private shared preferences through asynchronous apply().
 */
package com.fentatro.app.ui.chat

import android.content.Context

internal class MicrophonePermissionPromptStore(
    private val clearLegacyPromptHandled: () -> Unit
) {
    constructor(context: Context) : this(
        clearLegacyPromptHandled = {
            context.applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(PROMPT_HANDLED_KEY)
                .apply()
        }
    )

    /**
     * With the Context constructor, repeat calls just remove a key that is already absent.
     */
    fun clearLegacyState() {
        clearLegacyPromptHandled()
    }

    private companion object {
        const val PREFERENCES_NAME = "microphone_permission"
        const val PROMPT_HANDLED_KEY = "record_audio_prompt_handled"
    }
}
