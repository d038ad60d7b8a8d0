/*
 * Reacts to authentication events by resetting shared Compose state and navigating. On success it
 * hides the city picker and opens the main chat route, but only when no deferred external action
 * is queued. On failure or deactivation it clears the onboarding-exit targets and link tokens. It
 * then gives the event's session epoch and a navigation callback to the view model.
 */
package com.fentatro.app.ui

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.fentatro.app.data.auth.AuthEvent
import com.fentatro.app.ui.onboarding.OnboardingViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class AuthEventCollector(
    private val navController: NavHostController,
    private val viewModel: OnboardingViewModel,
    private val showCityPicker: MutableState<Boolean>,
    private val deferredExternalActions: MutableState<DeferredExternalActionsState>,
    private val onboardingExitRequested: MutableState<Boolean>,
    private val onboardingExitMainRoute: MutableState<String?>,
    private val onboardingExitDetailPath: MutableState<String?>,
    private val onboardingExitDetailParameters: MutableState<Array<String>?>,
    private val activationToken: MutableState<String?>,
    private val resetPasswordToken: MutableState<String?>,
) : FlowCollector<AuthEvent> {
    override suspend fun emit(value: AuthEvent) {
        when (value) {
            is AuthEvent.AuthSuccess -> {
                showCityPicker.value = false
                // While an action recorded by IntentActionCollector is pending, no navigation
                // happens here, so the chat route is not pushed over it.
                if (!deferredExternalActions.value.hasPendingAction) {
                    // popUpTo(0) inclusive empties the back stack, so Back cannot return to
                    // onboarding.
                    navController.navigate("main/chat") { popUpTo(0) { inclusive = true } }
                }
            }

            is AuthEvent.AuthFailed -> {
                // All exit targets, the city picker and both tokens are cleared before the handler
                // runs, so nothing stale survives a rejected session.
                onboardingExitRequested.value = false
                onboardingExitMainRoute.value = null
                onboardingExitDetailPath.value = null
                onboardingExitDetailParameters.value = null
                showCityPicker.value = false
                activationToken.value = null
                resetPasswordToken.value = null
                // Whether and when this logout navigation runs is decided by
                // handleRejectedSession, using the sessionEpoch.
                viewModel.handleRejectedSession(value.sessionEpoch) {
                    navController.navigateAfterLogout()
                }
            }

            is AuthEvent.Deactivated -> {
                onboardingExitRequested.value = false
                onboardingExitMainRoute.value = null
                onboardingExitDetailPath.value = null
                onboardingExitDetailParameters.value = null
                showCityPicker.value = false
                activationToken.value = null
                resetPasswordToken.value = null
                // This is the same reset as AuthFailed, but the callback clears the stack to the
                // "deactivated" route.
                viewModel.handleRejectedSession(value.sessionEpoch) {
                    navController.navigate("deactivated") { popUpTo(0) { inclusive = true } }
                }
            }
        }
    }
}
