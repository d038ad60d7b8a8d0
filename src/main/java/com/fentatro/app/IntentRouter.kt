/*
 * Queues navigation requests that any code can push through emit and that a UI collector reads
 * from events in send order. Because the flow is backed by a channel, each action is consumed
 * once, and several collectors would split the actions between them rather than each seeing all of
 * them.
 */
package com.fentatro.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * One-way navigation events delivered to a single collector.
 *
 * Uses an unlimited-capacity [Channel] so events are buffered until a collector
 * exists.
 */
object IntentRouter {
    sealed interface Action {
        data class OpenChat(val sessionId: String) : Action
        data object OpenNotifications : Action
        data class ResetPasswordLink(val token: String) : Action
        data class ActivationLink(val token: String) : Action
        data object MorningBrief : Action
        /**
         * Both fields default to null, so a plain new chat carries no draft and no composer
         * action.
         */
        data class StartNewChat(
            val draft: String? = null,
            val composerAction: ComposerLaunchAction? = null,
        ) : Action
    }

    enum class ComposerLaunchAction {
        Focus,
        Camera,
        Gallery,
        File,
        Link,
        Voice,
    }

    private val actions = Channel<Action>(capacity = Channel.UNLIMITED)
    val events: Flow<Action> = actions.receiveAsFlow()

    fun emit(action: Action) {
        actions.trySend(action)
    }
}
