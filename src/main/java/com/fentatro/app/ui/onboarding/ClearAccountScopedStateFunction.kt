package com.fentatro.app.ui.onboarding

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to clearAccountScopedState. Invoke casts the receiver, so it must be an
 * OnboardingViewModel.
 */
private class ClearAccountScopedStateFunction(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        OnboardingViewModel::class.java,
        "clearAccountScopedState",
        "clearAccountScopedState()V",
        0,
    ),
    () -> Unit {

    override operator fun invoke() {
        (receiver as OnboardingViewModel).clearAccountScopedState()
    }
}
