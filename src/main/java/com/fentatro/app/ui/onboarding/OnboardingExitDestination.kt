/*
 * Lists the places onboarding may hand off to: fixed screens as singleton objects, plus a chat
 * exit carrying an optional draft, search and detail flags, and a composer action, all absent or
 * false by default.
 */
package com.fentatro.app.ui.onboarding

import com.fentatro.app.IntentRouter

/** Exits available to onboarding. */
sealed interface OnboardingExitDestination {
    data object Home : OnboardingExitDestination

    data object Alerts : OnboardingExitDestination

    data object Memory : OnboardingExitDestination

    data object Appearance : OnboardingExitDestination

    data object Settings : OnboardingExitDestination

    data object ToneSettings : OnboardingExitDestination

    data object Media : OnboardingExitDestination

    data class Chat(
        val draft: String? = null,
        val webSearch: Boolean = false,
        val detailed: Boolean = false,
        val composerAction: IntentRouter.ComposerLaunchAction? = null,
    ) : OnboardingExitDestination
}
