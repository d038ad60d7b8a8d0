package com.fentatro.app.data.features

/**
 * Thrown when a feature request starts without a signed-in account.
 */
class FeatureAuthenticationRequiredException : FeatureAiException(
    "Войдите в аккаунт",
)
