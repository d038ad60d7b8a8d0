/*
 * Opens this session's menu from the list by writing its id into the shared menu state.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class SetMenuSessionFromListAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        // Writing another session's id replaces this one, since the state holds a single value.
        menuSessionId.value = session.id
    }
}
