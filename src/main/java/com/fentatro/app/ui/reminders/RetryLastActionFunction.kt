/*
 * Callback object that forwards a click to retryLastAction on the alerts view model.
 */
package com.fentatro.app.ui.reminders

internal class RetryLastActionFunction(
    private val viewModel: AlertsViewModel,
) : Function0<Unit> {

  override operator fun invoke() {
    viewModel.retryLastAction()
  }
}
