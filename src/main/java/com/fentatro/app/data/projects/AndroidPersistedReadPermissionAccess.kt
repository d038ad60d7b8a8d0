/*
 * Backs the permission interface with the app's content resolver, listing and releasing persisted
 * URI read grants in their string form.
 */
package com.fentatro.app.data.projects

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class AndroidPersistedReadPermissionAccess(context: Context) : PersistedReadPermissionAccess {
    private val contentResolver = context.contentResolver

    /**
     * The filter drops grants that cannot read, such as write-only ones.
     */
    override fun persistedReadUris(): List<String> =
        contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .map { it.uri.toString() }

    override fun releaseReadPermission(rawUri: String) {
        contentResolver.releasePersistableUriPermission(
            Uri.parse(rawUri),
            Intent.FLAG_GRANT_READ_URI_PERMISSION,
        )
    }
}
