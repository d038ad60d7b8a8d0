package com.fentatro.app.data.projects

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Gives back the persisted read grants of project files once no project row still needs them.
 */
@Singleton
class ProjectUriPermissionManager internal constructor(
    private val access: PersistedReadPermissionAccess,
) {
    @Inject
    constructor(@ApplicationContext context: Context) : this(AndroidPersistedReadPermissionAccess(context))

    /** Releases the read grant of [uri] if the app still holds one; a blank URI is ignored. */
    fun releaseReadPermission(uri: String) {
        if (uri.isBlank() || uri !in access.persistedReadUris()) return
        access.releaseReadPermission(uri)
    }

    /**
     * Releases every held grant among [uris]. All are tried; the first failure is thrown after the
     * rest, with later ones attached as suppressed.
     */
    fun releaseReadPermissions(uris: Collection<String>) {
        if (uris.isEmpty()) return
        val held = access.persistedReadUris().toSet()
        releaseEach(uris.filter { it.isNotBlank() && it in held }.distinct())
    }

    /** Releases every persisted read grant the app holds, as at sign-out. */
    fun releaseAllReadPermissions() {
        releaseEach(access.persistedReadUris().distinct())
    }

    private fun releaseEach(uris: List<String>) {
        var failure: Throwable? = null
        uris.forEach { uri ->
            runCatching { access.releaseReadPermission(uri) }.exceptionOrNull()?.let { error ->
                failure?.addSuppressed(error) ?: run { failure = error }
            }
        }
        failure?.let { throw it }
    }
}
