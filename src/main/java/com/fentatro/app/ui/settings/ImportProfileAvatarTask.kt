/*
 * Uploads the image at the given Uri through the model's avatar repository, tied to the session
 * snapshot captured at construction; the scope argument goes unused.
 */
package com.fentatro.app.ui.settings

import android.net.Uri
import com.fentatro.app.data.auth.AuthSessionSnapshot
import kotlinx.coroutines.CoroutineScope

internal class ImportProfileAvatarTask(
    private val model: SettingsViewModel,
    private val source: Uri,
    private val expectedSession: AuthSessionSnapshot
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.profileAvatarRepository.uploadForSession(source, expectedSession)
    }
}
