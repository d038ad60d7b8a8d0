/*
 * Holds the route onboarding exits through, rejecting at construction any main route outside
 * "main/" or containing query or fragment characters.
 */
package com.fentatro.app.ui.onboarding

data class OnboardingExitBackStackPlan(
    val mainRoute: String,
    val detailRoute: OnboardingExitDetailRoute? = null,
) {
    init {
        require(mainRoute.startsWith("main/") &&
            '?' !in mainRoute &&
            '#' !in mainRoute
        ) { "Onboarding must exit through a main root route" }
    }
}
