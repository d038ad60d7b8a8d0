/*
 * Hosts the onboarding flow in one composable that picks a view from view-model state and caller
 * flags: password reset while a reset token is present, forgot-password while the local flag is
 * set, login otherwise, and a progress-or-retry view when an authenticated session can finish
 * onboarding without the tutorial. State is collected from OnboardingViewModel, and user actions
 * call back into it. Completion is signalled by the view model publishing an exit plan, which an
 * effect forwards to onComplete. The auto-completion effect and the final branch use the same
 * predicate, so they agree on when login is skipped.
 */
package com.fentatro.app.ui.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.R
import com.fentatro.app.ui.navigation.rememberOneShotNavigationAction
import com.fentatro.app.ui.onboarding.screens.ForgotPasswordScreen
import com.fentatro.app.ui.onboarding.screens.OnboardingLoginScreen
import com.fentatro.app.ui.onboarding.screens.ResetPasswordScreen
import com.fentatro.app.ui.theme.LocalErmColors

@Composable
fun OnboardingNavHost(
    activationToken: String?,
    resetPasswordToken: String? = null,
    onPasswordResetComplete: () -> Unit = {},
    authenticatedSessionNeedsCompletion: Boolean = false,
    tutorialEnabled: Boolean = false,
    onLoginBack: () -> Unit = {},
    onComplete: (OnboardingExitBackStackPlan) -> Unit,
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Stays null until the view model publishes an exit plan; the effect keyed on it below then
    // hands each new non-null plan to onComplete.
    val completedExitPlan by viewModel.completedOnboardingExitPlan.collectAsStateWithLifecycle()
    val loginFocusTarget by viewModel.loginFocusTarget.collectAsStateWithLifecycle()
    // Recomputed on every recomposition; for example, with authenticatedSessionNeedsCompletion
    // true but loginLoading true it is false, so the login screen stays up until loading ends.
    val shouldCompleteAuthenticatedSessionWithoutTutorial = shouldCompleteAuthenticatedSessionWithoutTutorial(
        authenticatedSessionNeedsCompletion = authenticatedSessionNeedsCompletion,
        loginLoading = state.loginLoading,
        requiresPasswordChange = state.requiresPasswordChange,
        passwordChangeLoading = state.passwordChangeLoading,
    )
    // Kept in rememberSaveable rather than the view model, so the forgot-password view survives
    // configuration changes but belongs to this host only.
    var showForgotPassword by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(completedExitPlan) {
        completedExitPlan?.let(onComplete)
    }

    // Keyed on all three inputs so the check runs again when the forgot flow closes or the token
    // is dropped. For example, with the predicate true while the forgot screen is open, nothing
    // happens; pressing back sets the flag false, the effect restarts and completion starts.
    LaunchedEffect(shouldCompleteAuthenticatedSessionWithoutTutorial, showForgotPassword, resetPasswordToken) {
        if (shouldCompleteAuthenticatedSessionWithoutTutorial && !showForgotPassword && resetPasswordToken == null) {
            viewModel.completeOnboardingWithoutTutorial()
        }
    }

    // Forwards every change of the token to the view model, including a change to null.
    LaunchedEffect(activationToken) { viewModel.setActivationToken(activationToken) }
    Box(Modifier.fillMaxSize().background(LocalErmColors.current.bg)) {
        // Branch order sets priority: a reset token wins over the forgot flag, which wins over
        // login. The last branch is reached only when the predicate is true and neither of the
        // first two applies.
        when {
            resetPasswordToken != null -> {
                // Asking for a new link turns on showForgotPassword. Once the caller
                // drops the token, the user lands on the forgot-password branch rather than login,
                // and auto-completion stays held back.
                ResetPasswordScreen(
                    isLoading = state.resetPasswordLoading,
                    isSuccess = state.resetPasswordSuccess,
                    error = state.resetPasswordError,
                    onReset = { newPassword ->
                        viewModel.resetPassword(resetPasswordToken, newPassword)
                    },
                    onBackToLogin = rememberOneShotNavigationAction {
                        // Reset state is cleared before the caller is told, so a later reset token
                        // does not start from the previous result.
                        viewModel.resetPasswordState()
                        onPasswordResetComplete()
                    },
                    onRequestNewLink = {
                        viewModel.resetPasswordState()
                        onPasswordResetComplete()
                        showForgotPassword = true
                    },
                )
            }
            showForgotPassword -> {
                ForgotPasswordScreen(
                    email = state.email,
                    isLoading = state.forgotPasswordLoading,
                    isResend = state.forgotPasswordSent,
                    emailError = state.forgotPasswordError,
                    onEmailChange = viewModel::setEmail,
                    onSubmit = viewModel::requestPasswordReset,
                    onBack = rememberOneShotNavigationAction {
                        // Clearing the forgot state first lets the screen start empty if it is
                        // reopened. With the flag false, the host shows login, or the progress
                        // view if the predicate is true.
                        viewModel.resetForgotPasswordState()
                        showForgotPassword = false
                    },
                )
            }
            // Also covers the loading and password-change phases, because the predicate is false
            // while any of them is active.
            !shouldCompleteAuthenticatedSessionWithoutTutorial -> {
                OnboardingLoginScreen(
                    email = state.email,
                    password = state.password,
                    activationToken = state.activationToken,
                    isLoading = state.loginLoading,
                    errorMessage = state.loginError,
                    showChangePassword = state.requiresPasswordChange,
                    changePasswordBusy = state.passwordChangeLoading,
                    changePasswordError = state.passwordChangeError,
                    focusRestorationTarget = loginFocusTarget,
                    onEmailChange = viewModel::setEmail,
                    onPasswordChange = viewModel::setPassword,
                    onFocusedFieldChange = viewModel::setLoginFocusTarget,
                    onForgotPassword = {
                        viewModel.resetForgotPasswordState()
                        showForgotPassword = true
                    },
                    onLogin = viewModel::login,
                    onChangePassword = viewModel::changeTemporaryPassword,
                )
            }
            else -> {
                // Retry calls the same view-model method as the automatic effect.
                TutorialFreeEntryProgress(
                    error = state.onboardingCompletionError,
                    onRetry = viewModel::completeOnboardingWithoutTutorial,
                )
            }
        }
    }
}

@Composable
private fun TutorialFreeEntryProgress(
    error: String?,
    onRetry: () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A null error means completion is still pending, so a spinner shows; any error replaces
        // it with the message and a retry button.
        if (error == null) {
            CircularProgressIndicator(color = LocalErmColors.current.accentForeground)
        } else {
            Column(
                modifier = Modifier.padding(horizontal = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = LocalErmColors.current.textPrimary)
                Button(onClick = onRetry) { Text(stringResource(R.string.onboarding_retry)) }
            }
        }
    }
}

/**
 * Pure and free of Compose, so it can be called directly. It is true only when completion is
 * needed and no login, password change or change request is pending; for example, (true, false,
 * true, false) gives false.
 */
internal fun shouldCompleteAuthenticatedSessionWithoutTutorial(
    authenticatedSessionNeedsCompletion: Boolean,
    loginLoading: Boolean,
    requiresPasswordChange: Boolean,
    passwordChangeLoading: Boolean,
): Boolean = authenticatedSessionNeedsCompletion &&
    !loginLoading &&
    !requiresPasswordChange &&
    !passwordChangeLoading
