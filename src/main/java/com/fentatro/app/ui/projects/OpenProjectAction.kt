/*
 * Callback that passes only its project's id, not the whole entity, to the supplied open handler.
 */
package com.fentatro.app.ui.projects

import com.fentatro.app.data.projects.ProjectEntity

internal class OpenProjectAction(
    private val onOpenProject: (String) -> Unit,
    private val project: ProjectEntity,
) : () -> Unit {
    override fun invoke() {
        onOpenProject(project.id)
    }
}
