/*
 * Wraps the chosen exit destination, which defaults to Home.
 */
package com.fentatro.app.ui.onboarding

data class OnboardingExitRequest(
    val destination: OnboardingExitDestination = OnboardingExitDestination.Home
)
