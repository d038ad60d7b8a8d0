/*
 * Checks a detail route at construction: a non-blank path free of query or fragment characters,
 * with arguments in a map.
 */
package com.fentatro.app.ui.onboarding

data class OnboardingExitDetailRoute(
    val path: String,
    val parameters: Map<String, String> = emptyMap(),
) {
    init {
        require(path.isNotBlank()) { "Detail route must not be blank" }
        require('?' !in path && '#' !in path) { "Detail route arguments must be passed separately" }
        // Every key must pass isSafeRouteParameterName; an empty map passes.
        require(parameters.keys.all(::isSafeRouteParameterName)) { "Detail route contains an unsafe parameter name" }
    }
}
