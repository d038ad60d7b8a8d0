/*
 * Callback that forwards its project to the view model's pin toggle.
 */
package com.fentatro.app.ui.projects

import com.fentatro.app.data.projects.ProjectEntity

internal class ToggleProjectPinnedAction(
    private val viewModel: ProjectsViewModel,
    private val project: ProjectEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleProjectPinned(project)
    }
}
