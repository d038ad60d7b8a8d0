/*
 * Zero-argument callback that forwards each call to toggleSummaryExpanded on the held view model.
 */
package com.fentatro.app.ui.fentatro

internal class ToggleSummaryExpandedAction(
    private val viewModel: FentatroViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.toggleSummaryExpanded()
    }
}
