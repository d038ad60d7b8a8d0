/*
 * Stores the latest coach-mark completion on the view model, where AgentInputCollector reuses it
 * after account changes. It also projects that completion into UI state: coachMarksCompleted takes
 * the completion value only when the current account key is among its keys, otherwise null.
 */
package com.fentatro.app.ui.fentatro

import com.fentatro.app.data.auth.AccountScopedCompletion
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CoachMarksProgressCollector(
    private val viewModel: FentatroViewModel,
) : FlowCollector<AccountScopedCompletion> {
    override suspend fun emit(value: AccountScopedCompletion) {
        viewModel.latestCoachMarksProgress = value
        viewModel._state.update { state ->
            val accountKey = state.accountKey
            state.copy(
                coachMarksCompleted = accountKey
                    ?.takeIf(value.accountKeys::contains)
                    ?.let { value.completed },
            )
        }
    }
}
