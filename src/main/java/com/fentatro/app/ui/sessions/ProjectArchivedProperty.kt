/*
 * A property reference to ProjectEntity.archived; get casts the receiver to ProjectEntity and
 * returns its archived value.
 */
package com.fentatro.app.ui.sessions

import com.fentatro.app.data.projects.ProjectEntity

import kotlin.jvm.internal.PropertyReference1Impl

private object ProjectArchivedProperty : PropertyReference1Impl(
    ProjectEntity::class.java,
    "archived",
    "getArchived()Z",
    0,
) {
    override fun get(receiver: Any?): Any? = (receiver as ProjectEntity).archived
}
