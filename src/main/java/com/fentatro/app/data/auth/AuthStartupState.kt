package com.fentatro.app.data.auth

/**
 * Equality compares the nullable token, the onboarding flag and the password-change flag.
 */
data class AuthStartupState(
    val token: String?,
    val onboardingCompleted: Boolean,
    val requiresPasswordChange: Boolean = false,
)
