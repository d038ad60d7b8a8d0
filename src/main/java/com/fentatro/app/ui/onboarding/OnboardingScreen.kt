package com.fentatro.app.ui.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.fentatro.app.ui.onboarding.screens.OnboardingBriefingScreen
import com.fentatro.app.ui.onboarding.screens.OnboardingProfileScreen

/**
 * The "onboarding" destination. Signing in (with forgot and reset password, and the forced
 * password change) runs in [OnboardingNavHost]. A signed-in account that has not finished
 * onboarding then fills in its profile and its brief times; saving them completes onboarding.
 * [onAuthenticated] hands over to the main screens once the account is signed in and onboarded.
 */
@Composable
fun OnboardingScreen(
    isAuthorized: Boolean,
    onAuthenticated: () -> Unit,
    activationToken: String? = null,
    resetPasswordToken: String? = null,
    onPasswordResetComplete: () -> Unit = {},
    viewModel: OnboardingViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val startup by viewModel.startupState.collectAsStateWithLifecycle()
    var briefingStep by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(isAuthorized) {
        if (isAuthorized) onAuthenticated()
    }
    // The profile steps follow only a finished sign-in: a token, no login still running, no pending
    // password change and no reset link on screen.
    val needsProfile = startup?.let { !it.token.isNullOrBlank() && !it.onboardingCompleted } == true &&
        !state.loginLoading &&
        !state.requiresPasswordChange &&
        resetPasswordToken == null
    when {
        !needsProfile -> OnboardingNavHost(
            activationToken = activationToken,
            resetPasswordToken = resetPasswordToken,
            onPasswordResetComplete = onPasswordResetComplete,
            onComplete = { onAuthenticated() },
            viewModel = viewModel,
        )
        !briefingStep -> OnboardingProfileScreen(
            name = state.name,
            city = state.city,
            interests = state.interests,
            onNameChange = viewModel::setName,
            onCityChange = viewModel::setCity,
            onToggleInterest = viewModel::toggleInterest,
            onContinue = { briefingStep = true },
        )
        else -> OnboardingBriefingScreen(
            morningEnabled = state.morningBriefEnabled,
            morningTime = state.morningBriefTime,
            eveningEnabled = state.eveningBriefEnabled,
            eveningTime = state.eveningBriefTime,
            onMorningToggle = viewModel::setMorningEnabled,
            onMorningTimeChange = viewModel::setMorningTime,
            onEveningToggle = viewModel::setEveningEnabled,
            onEveningTimeChange = viewModel::setEveningTime,
            onContinue = { viewModel.completeOnboarding(onAuthenticated) },
        )
    }
}
