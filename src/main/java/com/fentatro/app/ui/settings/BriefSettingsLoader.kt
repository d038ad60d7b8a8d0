/*
 * Fetches brief settings through the model's API, as a suspend function taking a scope it never
 * uses.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.data.api.BriefSettingsDto
import com.fentatro.app.data.auth.AuthSessionSnapshot
import com.fentatro.app.data.auth.AuthSessionTag
import kotlinx.coroutines.CoroutineScope

internal class BriefSettingsLoader(
    private val model: SettingsViewModel,
    private val expectedSession: AuthSessionSnapshot
) : suspend (CoroutineScope) -> BriefSettingsDto {
    /**
     * Only the epoch of the captured session goes out, wrapped in an AuthSessionTag.
     */
    override suspend fun invoke(scope: CoroutineScope): BriefSettingsDto = model.api.getBriefSettings(
        session = AuthSessionTag(expectedSession.epoch)
    )
}
