/*
 * Zero-argument callback that forwards each call to refresh on the held view model.
 */
package com.fentatro.app.ui.fentatro

internal class RefreshAction(
    private val viewModel: FentatroViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.refresh()
    }
}
