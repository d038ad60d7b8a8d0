/*
 * Runs onboarding completion behind a guard that admits one run at a time, publishing loading and
 * error state through callbacks, and checks startup auth state for a promotable staged exit.
 */
@file:JvmName("OnboardingViewModelKt")

package com.fentatro.app.ui.onboarding

import com.fentatro.app.data.auth.AuthStartupState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Returns null when the guard refuses to start another completion.
fun launchOnboardingCompletion(
    scope: CoroutineScope,
    guard: OnboardingCompletionGuard,
    markCompleted: suspend () -> Boolean,
    trackCompleted: () -> Unit,
    onComplete: () -> Unit,
    errorMessage: (Throwable) -> String,
    publishLoading: (Boolean) -> Unit,
    publishError: (String?) -> Unit,
    onStarted: () -> Unit = {}
): Job? {
    if (!guard.tryStart()) return null
    onStarted()
    publishError(null)
    publishLoading(true)
    return scope.launch {
        var completed = false
        try {
            // A false result is raised as an error so it reaches the same catch that publishes a
            // message.
            if (!markCompleted()) {
                error("No active account is available for onboarding completion")
            }
            trackCompleted()
            onComplete()
            completed = true
        } catch (cancelled: CancellationException) {
            // Cancellation skips the error message; finally still releases the guard with
            // completed false.
            throw cancelled
        } catch (throwable: Throwable) {
            publishError(errorMessage(throwable))
        } finally {
            guard.finish(completed)
            publishLoading(false)
        }
    }
}

fun shouldPromoteStagedOnboardingExit(startup: AuthStartupState?): Boolean {
    val token = startup?.token
    // Null startup or a null or blank token gives false even when onboarding is completed.
    return !token.isNullOrBlank() && startup != null && startup.onboardingCompleted
}
