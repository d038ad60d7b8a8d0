/*
 * Adapts the view model's load call into a plain function value.
 */
package com.fentatro.app.ui.more

import com.fentatro.app.ui.settings.SearchModeSettingsViewModel

internal class LoadAction(private val viewModel: SearchModeSettingsViewModel) : () -> Unit {
    override fun invoke() = viewModel.load()
}
