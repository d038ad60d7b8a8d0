/*
 * Turns IntentRouter actions into app state. Chat, morning-brief and notification actions are only
 * recorded in DeferredExternalActionsState for later handling. Activation and password-reset links
 * store their token and restart navigation at onboarding.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.fentatro.app.IntentRouter
import kotlinx.coroutines.flow.FlowCollector

internal class IntentActionCollector(
    private val navController: NavHostController,
    private val deferredExternalActions: MutableState<DeferredExternalActionsState>,
    private val activationToken: MutableState<String?>,
    private val resetPasswordToken: MutableState<String?>,
) : FlowCollector<IntentRouter.Action> {
    override suspend fun emit(value: IntentRouter.Action) {
        when (value) {
            is IntentRouter.Action.StartNewChat -> {
                // Each branch copies the current state and changes one field, so other queued
                // actions are kept; a second StartNewChat replaces the first.
                val state = deferredExternalActions.value
                deferredExternalActions.value = state.copy(pendingStartNewChat = value)
            }

            is IntentRouter.Action.OpenChat -> {
                val state = deferredExternalActions.value
                // Blank ids become null: "  " trims to "" and is stored as null, while " abc " is
                // stored as "abc".
                val sessionId = value.sessionId.trim().ifEmpty { null }
                deferredExternalActions.value = state.copy(pendingOpenChatSessionId = sessionId)
            }

            IntentRouter.Action.MorningBrief -> {
                val state = deferredExternalActions.value
                deferredExternalActions.value = state.copy(pendingMorningBrief = true)
            }

            IntentRouter.Action.OpenNotifications -> {
                val state = deferredExternalActions.value
                deferredExternalActions.value = state.copy(pendingOpenNotifications = true)
            }

            is IntentRouter.Action.ActivationLink -> {
                // The token is set before navigating, so it is already present when onboarding is
                // entered with an emptied back stack.
                activationToken.value = value.token
                navController.navigate("onboarding") { popUpTo(0) { inclusive = true } }
            }

            is IntentRouter.Action.ResetPasswordLink -> {
                resetPasswordToken.value = value.token
                navController.navigate("onboarding") { popUpTo(0) { inclusive = true } }
            }
        }
    }
}
