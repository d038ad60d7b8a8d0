/*
 * Forwards each Preferences snapshot downstream after converting it with
 * stableAccountAliasesOrNull.
 */
package com.fentatro.app.data.auth

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AccountAliasesCollector(
        private val downstream: FlowCollector<StableAccountAliases?>,
    ) : FlowCollector<Preferences> {
        override suspend fun emit(value: Preferences) {
            // A null result is still emitted, not filtered out.
            downstream.emit(value.stableAccountAliasesOrNull())
        }
    }
