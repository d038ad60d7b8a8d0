/*
 * Adapts a per-project content type function to the index-based form a lazy list asks for.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.projects.ProjectEntity

internal class SearchProjectsContentType(
    private val contentType: (ProjectEntity) -> Any?,
    private val items: List<ProjectEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
