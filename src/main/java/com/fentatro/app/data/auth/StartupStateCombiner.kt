/*
 * Builds an AuthStartupState from the token and onboarding flag, leaving requiresPasswordChange at
 * false.
 */
package com.fentatro.app.data.auth

internal object StartupStateCombiner {

    fun combine(authToken: String?, onboardingCompleted: Boolean): AuthStartupState {
        return AuthStartupState(authToken, onboardingCompleted)
    }
}
