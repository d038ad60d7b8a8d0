/*
 * Adapts DiagnosticsViewModel.retryLastAction into a reusable () -> Unit callback object.
 */
package com.fentatro.app.ui.settings

private class RetryLastActionReference(
    private val viewModel: DiagnosticsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLastAction()
    }
}
