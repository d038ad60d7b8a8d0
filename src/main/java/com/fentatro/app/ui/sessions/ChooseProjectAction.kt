/*
 * Closes the open session menu and names this session as the target for choosing a project.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.runtime.MutableState

import com.fentatro.app.domain.models.ChatSession

internal class ChooseProjectAction(
    private val session: ChatSession,
    private val menuSessionId: MutableState<String?>,
    private val projectTarget: MutableState<ChatSession?>
) : () -> Unit {
    override fun invoke() {
        perform()
    }

    fun perform() {
        // The menu id is cleared before the project target is set.
        menuSessionId.value = null
        projectTarget.value = session
    }
}
