/*
 * Callback that puts its project into shared Compose state as the one being edited, replacing any
 * previous value.
 */
package com.fentatro.app.ui.projects

import androidx.compose.runtime.MutableState
import com.fentatro.app.data.projects.ProjectEntity

internal class EditProjectAction(
    private val project: ProjectEntity,
    private val editing: MutableState<ProjectEntity?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = project
    }
}
