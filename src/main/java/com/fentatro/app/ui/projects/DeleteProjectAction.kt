/*
 * Callback that stores its project in shared Compose state as the delete target; it deletes
 * nothing itself.
 */
package com.fentatro.app.ui.projects

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.projects.ProjectEntity

internal class DeleteProjectAction(
    private val project: ProjectEntity,
    private val deleteTarget: MutableState<ProjectEntity?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = project
    }
}
