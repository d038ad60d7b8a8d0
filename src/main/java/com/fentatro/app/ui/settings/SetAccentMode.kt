/*
 * Adapts a callback taking an AccentMode to the view model's setAccentMode call.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.prefs.AccentMode

class SetAccentMode(
    private val viewModel: SettingsViewModel
) : (AccentMode) -> Unit {
    override fun invoke(mode: AccentMode) {
        viewModel.setAccentMode(mode)
    }
}
