package com.fentatro.app.data.auth

/**
 * Equality compares both the nullable token and the onboarding flag.
 */
data class AuthStartupState(
    val token: String?,
    val onboardingCompleted: Boolean
)
