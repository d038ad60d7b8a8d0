package com.fentatro.app.ui.onboarding

import com.fentatro.app.analytics.AnalyticsService
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to trackOnboardingCompleted. Invoke casts the receiver, so it must be an
 * AnalyticsService.
 */
private class TrackOnboardingCompletedFunction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        AnalyticsService::class.java,
        "trackOnboardingCompleted",
        "trackOnboardingCompleted()V",
        0,
    ),
    () -> Unit {

    override operator fun invoke() {
        (receiver as AnalyticsService).trackOnboardingCompleted()
    }
}
