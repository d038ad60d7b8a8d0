package com.fentatro.app.ui.onboarding

import java.util.concurrent.atomic.AtomicInteger

/** Lets only one onboarding completion run at a time; once completed it stays completed until [reset]. */
class OnboardingCompletionGuard {
    private val state = AtomicInteger(IDLE)

    /**
     * Fails while a completion is in flight or after one has completed.
     */
    fun tryStart(): Boolean = state.compareAndSet(IDLE, IN_FLIGHT)

    fun finish(succeeded: Boolean) {
        if (succeeded) {
            // Set without checking the current state, so success is recorded even if reset ran
            // mid-flight.
            state.set(COMPLETED)
        } else {
            // Failure returns to IDLE; COMPLETED is never rolled back here.
            state.compareAndSet(IN_FLIGHT, IDLE)
        }
    }

    /** Returns to IDLE from any state, including COMPLETED. */
    fun reset() {
        state.set(IDLE)
    }

    private companion object {
        const val IDLE = 0
        const val IN_FLIGHT = 1
        const val COMPLETED = 2
    }
}
