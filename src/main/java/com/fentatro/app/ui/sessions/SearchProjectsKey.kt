/*
 * Turns an index into a key from the project stored there, so keys follow projects rather than
 * positions.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.projects.ProjectEntity

internal class SearchProjectsKey(
    private val key: (ProjectEntity) -> Any,
    private val items: List<ProjectEntity>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
