/*
 * Callback object that asks the alerts view model to clear its action feedback.
 */
package com.fentatro.app.ui.reminders

internal class ClearActionFeedbackFunction(
    private val viewModel: AlertsViewModel,
) : Function0<Unit> {

  override operator fun invoke() {
    viewModel.clearActionFeedback()
  }
}
