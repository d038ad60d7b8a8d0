/*
 * Sets the selected chat tab from the restored chat tab, with resolveMainTab choosing the result
 * given "chat" as its first argument.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

internal class RestoreChatTabEffect(
    private val restoredChatTab: State<String>,
    private val selectedChatTab: MutableState<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        selectedChatTab.value = resolveMainTab(
            "chat",
            restoredChatTab.value,
        )
    }
}
