/*
 * Callback that passes a set of Long values straight to setCalendarWidgetSources on the view
 * model.
 */
package com.fentatro.app.ui.fentatro

internal class SetCalendarWidgetSourcesAction(
    private val viewModel: FentatroViewModel,
) : (Set<Long>) -> Unit {
    override fun invoke(sources: Set<Long>) {
        viewModel.setCalendarWidgetSources(sources)
    }
}
