package com.fentatro.app.ui

import java.util.concurrent.CancellationException

suspend fun executeLogoutAction(
    logout: suspend () -> Unit,
    onSuccess: () -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // Failures of either the logout or the success callback are reported; cancellation is propagated.
    try {
        logout()
        onSuccess()
    } catch (cancellation: CancellationException) {
        // This catch must precede the Throwable one, or cancellation would reach onFailure.
        throw cancellation
    } catch (failure: Throwable) {
        // May run even though logout itself succeeded, when onSuccess threw.
        onFailure(failure)
    }
}
