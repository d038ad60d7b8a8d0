/*
 * Function object mapping a project to its id string.
 */
package com.fentatro.app.ui.projects

import com.fentatro.app.data.projects.ProjectEntity

private object ProjectIdGetter : (ProjectEntity) -> String {
    override fun invoke(project: ProjectEntity): String = project.id
}
