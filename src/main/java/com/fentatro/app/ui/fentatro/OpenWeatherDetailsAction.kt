/*
 * Zero-argument callback that forwards each call to openWeatherDetails on the held view model.
 */
package com.fentatro.app.ui.fentatro

internal class OpenWeatherDetailsAction(
    private val viewModel: FentatroViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openWeatherDetails()
    }
}
