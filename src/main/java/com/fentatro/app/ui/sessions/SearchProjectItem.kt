/*
 * Builds the row for the project at a lazy list index and wires its open callback to that
 * project's id.
 */
package com.fentatro.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.fentatro.app.data.projects.ProjectEntity

internal class SearchProjectItem(
    private val items: List<ProjectEntity>,
    private val onOpenProject: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val project = items[index]
        SearchProjectRow(
            project = project,
            onOpen = remember(onOpenProject, project) { { onOpenProject(project.id) } }
        )
    }
}
