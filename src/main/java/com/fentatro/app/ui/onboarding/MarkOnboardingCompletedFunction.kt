package com.fentatro.app.ui.onboarding

import com.fentatro.app.data.auth.AuthRepository
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to AuthRepository.markOnboardingCompleted. Invoke casts the receiver, so it must
 * be an AuthRepository.
 */
private class MarkOnboardingCompletedFunction(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        AuthRepository::class.java,
        "markOnboardingCompleted",
        "markOnboardingCompleted(Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
        0,
    ),
    suspend () -> Boolean {

    override suspend operator fun invoke(): Boolean {
        return (receiver as AuthRepository).markOnboardingCompleted()
    }
}
