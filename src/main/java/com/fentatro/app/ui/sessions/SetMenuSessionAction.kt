/*
 * Opens the menu for this session by storing its id in the shared menu state.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class SetMenuSessionAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        // The state holds one id, so setting it replaces the id of any session whose menu was open
        // before.
        menuSessionId.value = session.id
    }
}
