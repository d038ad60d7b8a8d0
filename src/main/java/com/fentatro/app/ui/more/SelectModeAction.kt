/*
 * Adapts the view model's mode selection into a one-argument function value, forwarding each
 * chosen mode to selectMode.
 */
package com.fentatro.app.ui.more

import com.fentatro.app.ui.settings.SearchModeSetting
import com.fentatro.app.ui.settings.SearchModeSettingsViewModel

internal class SelectModeAction(private val viewModel: SearchModeSettingsViewModel) : (SearchModeSetting) -> Unit {
    override fun invoke(mode: SearchModeSetting) = viewModel.selectMode(mode)
}
