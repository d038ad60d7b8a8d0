package com.fentatro.app.ui.onboarding

import com.fentatro.app.data.auth.AuthStartupState
import kotlinx.coroutines.flow.FlowCollector

private class StartupStateCollector(
    private val viewModel: OnboardingViewModel
) : FlowCollector<AuthStartupState?> {

    /**
     * Null states are ignored. A missing or blank token counts as signed out and clears account
     * state.
     */
    override suspend fun emit(value: AuthStartupState?) {
        if (value == null) return
        if (value.token.isNullOrBlank()) {
            viewModel.clearAccountScopedState()
        } else if (shouldPromoteStagedOnboardingExit(value)) {
            viewModel.onboardingExitResultStore.promoteStaged()
        }
    }
}
