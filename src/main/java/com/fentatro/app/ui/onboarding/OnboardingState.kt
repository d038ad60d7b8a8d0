/*
 * Holds the onboarding screen's state as one immutable value: profile answers, brief schedules,
 * credentials, and loading, error or success flags for login, password change, password reset and
 * completion. Each change goes through the data class's copy(), so equality checks see each new
 * state.
 */
package com.fentatro.app.ui.onboarding

/**
 * Defaults describe a fresh start: blank fields, both briefs off, nothing loading and no errors.
 */
data class OnboardingState(
    val name: String = "",
    val city: String = "",
    val interests: Set<String> = emptySet(),
    val morningBriefEnabled: Boolean = false,
    val morningBriefTime: String = "08:00",
    val eveningBriefEnabled: Boolean = false,
    val eveningBriefTime: String = "21:00",
    val email: String = "",
    val password: String = "",
    val activationToken: String? = null,
    val loginLoading: Boolean = false,
    val loginError: String? = null,
    val requiresPasswordChange: Boolean = false,
    val passwordChangeLoading: Boolean = false,
    val passwordChangeError: String? = null,
    val forgotPasswordLoading: Boolean = false,
    val forgotPasswordSent: Boolean = false,
    val forgotPasswordError: String? = null,
    val resetPasswordLoading: Boolean = false,
    val resetPasswordSuccess: Boolean = false,
    val resetPasswordError: String? = null,
    val onboardingCompletionLoading: Boolean = false,
    val onboardingCompletionError: String? = null
)
