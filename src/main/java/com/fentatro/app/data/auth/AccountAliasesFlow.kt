/*
 * Presents a Preferences flow as a flow of nullable aliases by wrapping every collector in
 * AccountAliasesCollector.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountAliasesFlow(
    private val source: Flow<Preferences>,
) : Flow<StableAccountAliases?> {
    override suspend fun collect(collector: FlowCollector<StableAccountAliases?>) {
        // Each collect call collects the source again through a new wrapper.
        source.collect(AccountAliasesCollector(collector))
    }
}
