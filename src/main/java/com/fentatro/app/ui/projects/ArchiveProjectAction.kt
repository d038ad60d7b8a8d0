/*
 * Wraps archiving one project as a no-argument callback that forwards it to the view model.
 */
package com.fentatro.app.ui.projects

import com.fentatro.app.data.projects.ProjectEntity

internal class ArchiveProjectAction(
    private val viewModel: ProjectsViewModel,
    private val project: ProjectEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.archiveProject(project)
    }
}
