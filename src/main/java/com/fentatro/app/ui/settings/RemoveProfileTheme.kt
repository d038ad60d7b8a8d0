/*
 * Adapts a callback taking a theme name to the view model's removeProfileTheme.
 */
package com.fentatro.app.ui.settings

class RemoveProfileTheme(
    private val viewModel: SettingsViewModel
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.removeProfileTheme(name)
    }
}
