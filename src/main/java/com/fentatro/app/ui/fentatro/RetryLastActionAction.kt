package com.fentatro.app.ui.fentatro

import com.fentatro.app.ui.settings.SettingsViewModel

/**
 * Targets SettingsViewModel, unlike the other actions here, which use FentatroViewModel.
 */
internal class RetryLastActionAction(
    private val viewModel: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.retryLastAction()
    }
}
