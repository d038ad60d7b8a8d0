package com.fentatro.app.ui.onboarding

private class LogoutAction(private val viewModel: OnboardingViewModel) {

    suspend operator fun invoke() {
        // Suspends until logout finishes. Failures propagate to the caller.
        viewModel.authRepository.logout()
    }
}
