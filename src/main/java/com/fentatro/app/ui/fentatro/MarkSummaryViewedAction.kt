/*
 * Zero-argument callback that forwards each call to the view model's markSummaryViewed.
 */
package com.fentatro.app.ui.fentatro

internal class MarkSummaryViewedAction(
    private val viewModel: FentatroViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.markSummaryViewed()
    }
}
