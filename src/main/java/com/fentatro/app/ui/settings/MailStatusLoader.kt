/*
 * Returns the mail status from the model's mail repository, as a suspend function whose scope
 * argument goes unused.
 */
package com.fentatro.app.ui.settings

import com.fentatro.app.domain.models.MailStatus
import kotlinx.coroutines.CoroutineScope

internal class MailStatusLoader(
    private val model: SettingsViewModel
) : suspend (CoroutineScope) -> MailStatus {
    override suspend fun invoke(scope: CoroutineScope): MailStatus = model.mailRepository.mailStatus()
}
