/*
 * Abstracts listing and releasing persisted URI read grants, with URIs as strings.
 */
package com.fentatro.app.data.projects

internal interface PersistedReadPermissionAccess {
    fun persistedReadUris(): List<String>

    fun releaseReadPermission(rawUri: String)
}
