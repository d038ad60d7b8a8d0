/*
 * Releases every read URI permission held through the project permission manager.
 */
package com.fentatro.app.data.auth

internal fun LocalAccountDataCleaner.releaseProjectUriPermissions() {
    projectUriPermissionManager.releaseAllReadPermissions()
}
