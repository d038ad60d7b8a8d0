/*
 * Adapts DiagnosticsViewModel.clearActionFeedback into a reusable () -> Unit callback object.
 */
package com.fentatro.app.ui.settings

private class ClearActionFeedbackReference(
    private val viewModel: DiagnosticsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearActionFeedback()
    }
}
